/*
 * An immutable, name-sorted map of settings that is read from and written to the XML properties
 * format. Changes go through Builder, which copies the values into its own TreeMap, edits them and
 * builds a new map from another copy, so a built map never shares mutable state with a builder.
 * Passwords stored with an @ prefix are decoded by the inherited getPassword.
 */
package oracle.dbtools.conf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Settings held in memory, read from and written to a settings file: the XML form of
 * {@link Properties}.
 */
public final class ConfigurationMap extends ConfigurationBase {
    private ConfigurationMap(Map<String, String> values) {
        // Every caller passes a newly made TreeMap, so this view is its only reference and names
        // iterate in sorted order.
        this.values = Collections.unmodifiableMap(values);
    }

    @Override
    public String get(String name) {
        return values.get(name);
    }

    @Override
    public Iterable<String> propertyNames() {
        return values.keySet();
    }

    public Builder modify() {
        return new Builder(values);
    }

    public void write(Path file) throws IOException {
        Properties props = new SortedProperties();
        props.putAll(values);
        // toAbsolutePath gives even a bare file name a parent folder, which is created before the
        // file is opened.
        Files.createDirectories(file.toAbsolutePath().getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            // With a null comment no comment element is written, and storeToXML encodes the file
            // as UTF-8.
            props.storeToXML(out, null);
        }
    }

    public static ConfigurationMap empty() {
        return EMPTY;
    }

    public static ConfigurationMap from(Properties props) {
        Map<String, String> values = new TreeMap<>();
        // Only entries whose key and value are both strings are kept, and defaults of the given
        // Properties are included.
        for (String name : props.stringPropertyNames()) {
            values.put(name, props.getProperty(name));
        }
        return new ConfigurationMap(values);
    }

    public static ConfigurationMap read(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return read(in);
        }
    }

    public static ConfigurationMap read(InputStream in) throws IOException {
        Properties props = new Properties();
        props.loadFromXML(in);
        return from(props);
    }

    @Override
    public boolean equals(Object obj) {
        // Two maps are equal when they hold the same settings, whatever the instances.
        return obj instanceof ConfigurationMap && ((ConfigurationMap) obj).values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        // Only the names are printed, so values never appear in this text.
        return values.keySet().toString();
    }

    private final Map<String, String> values;
    /**
     * Every empty() call gets this one instance, whose unmodifiable map cannot change.
     */
    private static final ConfigurationMap EMPTY = new ConfigurationMap(new TreeMap<>());

    public static final class Builder {
        private Builder(Map<String, String> values) {
            this.values = new TreeMap<>(values);
        }

        public Builder add(String name, String value) {
            // A null value removes the name, so adding null deletes a setting rather than storing
            // null.
            if (value == null) {
                values.remove(name);
            } else {
                values.put(name, value);
            }
            return this;
        }

        /**
         * Adds every setting of the configuration, replacing those of the same name.
         */
        public Builder add(Configuration conf) {
            for (String name : conf.propertyNames()) {
                // A name whose value reads as null is removed here by the same rule.
                add(name, conf.get(name));
            }
            return this;
        }

        public Builder clear() {
            values.clear();
            return this;
        }

        public ConfigurationMap build() {
            // Building from another copy lets the builder keep changing without affecting the map
            // already built.
            return new ConfigurationMap(new TreeMap<>(values));
        }

        private final Map<String, String> values;
    }
}
