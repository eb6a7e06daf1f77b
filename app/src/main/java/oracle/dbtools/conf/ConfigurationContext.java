/*
 * Immutable record of where the configuration comes from, made through Builder, which resolves a
 * location string into a state plus an optional folder or URI. globalSettings reads the settings
 * file that the state points at, adds config.url when it is absent, and applies the overrides
 * last. modify copies every field into a fresh Builder, so a changed context can be derived while
 * the original stays as it is.
 */
package oracle.dbtools.conf;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.conf.legacy.LegacyConfiguration;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Where the configuration lives: a local folder (LOCAL, or LEGACY for the version 2 layout), a
 * remote URI whose {@code global/settings.xml} is fetched (REMOTE), or nowhere (UNCONFIGURED). The
 * location is the {@value #CONFIG_URL} of the servlet context or of the system properties.
 */
public final class ConfigurationContext {
    public enum State {
        UNCONFIGURED, LOCAL, LEGACY, REMOTE
    }

    private ConfigurationContext(Builder b) {
        this.state = b.state;
        this.folder = b.folder;
        this.uri = b.uri;
        this.wallet = b.wallet;
        this.log = b.log;
        // The overrides are copied so that later changes to the builder don't reach this context,
        // and insertion order is kept for globalSettings.
        this.overrides = new LinkedHashMap<>(b.overrides);
    }

    public State state() {
        return state;
    }

    public Path folder() {
        return folder;
    }

    public URI uri() {
        return uri;
    }

    public Wallet wallet() {
        return wallet;
    }

    public Log log() {
        return log;
    }

    /**
     * The global settings, with the overrides applied, and {@value #CONFIG_URL} set to the
     * configuration's location unless they set it.
     */
    public Configuration globalSettings() throws IOException {
        ConfigurationMap settings = ConfigurationMap.empty();
        switch (state) {
        case REMOTE:
            try (InputStream in = uri.resolve("global/" + LegacyConfiguration.SETTINGS).toURL().openStream()) {
                settings = ConfigurationMap.read(in);
            }
            break;
        case LEGACY:
            // LEGACY is only chosen when defaults.xml existed, so no existence check is made here.
            settings = ConfigurationMap.read(folder.resolve(LegacyConfiguration.V2_DEFAULTS));
            break;
        case LOCAL:
            Path file = folder.resolve("global").resolve(LegacyConfiguration.SETTINGS);
            // A local folder without global settings gives empty settings rather than an error.
            if (Files.exists(file)) {
                settings = ConfigurationMap.read(file);
            }
            break;
        default:
        }
        ConfigurationMap.Builder b = settings.modify();
        // A config.url from the file wins over the location; otherwise a folder gives its path
        // text and REMOTE gives its URI with the trailing slash.
        if (settings.get(CONFIG_URL) == null && (folder != null || uri != null)) {
            b.add(CONFIG_URL, folder != null ? folder.toString() : uri.toString());
        }
        // Overrides go last so they replace file values, and a null override removes the setting
        // because ConfigurationMap.Builder.add treats null as removal.
        overrides.forEach(b::add);
        return b.build();
    }

    public Builder modify() {
        Builder b = new Builder();
        b.state = state;
        b.folder = folder;
        b.uri = uri;
        b.wallet = wallet;
        b.log = log;
        b.overrides.putAll(overrides);
        return b;
    }

    public static Builder builder() {
        return new Builder();
    }

    private final State state;
    private final Path folder;
    private final URI uri;
    private final Wallet wallet;
    private final Log log;
    private final Map<String, String> overrides;

    public static final String CONFIG_URL = "config.url";

    public static final class Builder {
        private Builder() {
        }

        public ConfigurationContext build() {
            return new ConfigurationContext(this);
        }

        /**
         * A local configuration folder, LEGACY when it has the version 2 layout.
         */
        public Builder folder(Path folder) {
            this.folder = folder;
            this.uri = null;
            // For example, a folder holding defaults.xml becomes LEGACY, one without it becomes
            // LOCAL even when it is empty, and null becomes UNCONFIGURED; setting a folder also
            // clears any remote URI.
            this.state = folder == null ? State.UNCONFIGURED : LegacyConfiguration.isMigrateV2(folder) ? State.LEGACY : State.LOCAL;
            return this;
        }

        public Builder override(String name, String value) {
            overrides.put(name, value);
            return this;
        }

        public Builder using(ServletContext context, Properties system) {
            // The servlet context's init parameter takes precedence over the system property.
            String location = context.getInitParameter(CONFIG_URL);
            if (location == null) {
                location = system.getProperty(CONFIG_URL);
            }
            if (location == null) {
                return folder(null);
            }
            if (location.startsWith("http:") || location.startsWith("https:")) {
                this.folder = null;
                this.uri = URI.create(location.endsWith("/") ? location : location + "/");
                this.state = State.REMOTE;
                return this;
            }
            // A file: URI is converted to a path, and any other text is taken as a plain path, so
            // a relative one resolves against the working directory.
            return folder(location.startsWith("file:") ? Paths.get(URI.create(location)) : Paths.get(location));
        }

        public Builder wallet(Wallet wallet) {
            this.wallet = wallet;
            return this;
        }

        private State state = State.UNCONFIGURED;
        private Path folder;
        private URI uri;
        private Wallet wallet;
        /**
         * The builder has no setter for the log, so a log other than the fallback one can only
         * arrive through modify.
         */
        private Log log = FallbackLog.log();
        private final Map<String, String> overrides = new LinkedHashMap<>();
    }
}
