/*
 * Records a setting's default value and whether it is global, built through Builder or the
 * one-argument shortcut. settings(type) reads a holder class through reflection. It keeps each
 * static field of exactly this type that carries @Named, and returns the fields keyed by name in
 * an unmodifiable map, in the order that getDeclaredFields lists them.
 */
package oracle.dbtools.plugin.api.conf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Named;

import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * The declaration of a setting: its default value, and whether it is global. A settings holder
 * declares each as a static field named with {@code @Named}.
 */
public final class ConfigurationSetting {
    private ConfigurationSetting(Object defaultValue, boolean global) {
        this.defaultValue = defaultValue;
        this.global = global;
    }

    /**
     * @return the default value, or null when the setting has none
     */
    public Object defaultValue() {
        return defaultValue;
    }

    public boolean isGlobal() {
        return global;
    }

    public static Builder setting() {
        return new Builder();
    }

    /**
     * A shortcut for a non-global setting, since the builder's global flag starts false.
     */
    public static ConfigurationSetting setting(Object defaultValue) {
        return setting().defaultValue(defaultValue).build();
    }

    /**
     * The settings that the type declares, by name.
     */
    public static Map<String, ConfigurationSetting> settings(Class<?> type) {
        Map<String, ConfigurationSetting> settings = new LinkedHashMap<>();
        for (Field field : type.getDeclaredFields()) {
            Named name = field.getAnnotation(Named.class);
            // Instance fields, fields of other types and inherited fields are skipped. A repeated
            // @Named value replaces the earlier entry.
            if (name != null && Modifier.isStatic(field.getModifiers()) && field.getType() == ConfigurationSetting.class) {
                try {
                    // Lets private holder fields be read; get(null) reads the static value, which
                    // is null if the field was never assigned.
                    field.setAccessible(true);
                    settings.put(name.value(), (ConfigurationSetting) field.get(null));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return Collections.unmodifiableMap(settings);
    }

    private final Object defaultValue;
    private final boolean global;

    public static final class Builder {
        private Builder() {
        }

        /**
         * T only widens what callers may pass; the value is stored as Object, and a later call
         * replaces an earlier one.
         */
        public <T> Builder defaultValue(T defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public Builder global(boolean global) {
            this.global = global;
            return this;
        }

        public ConfigurationSetting build() {
            return new ConfigurationSetting(defaultValue, global);
        }

        private Object defaultValue;
        private boolean global;
    }

    /**
     * The text that describes a setting.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Description {
        TranslatableText value();
    }
}
