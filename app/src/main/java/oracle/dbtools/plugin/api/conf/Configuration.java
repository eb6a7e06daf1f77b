package oracle.dbtools.plugin.api.conf;

/**
 * Named settings, as text.
 */
public interface Configuration {
    /**
     * @return the setting's value, or null when it is not set
     */
    String get(String name);

    default String get(String name, String defaultValue) {
        String value = get(name);
        return value == null ? defaultValue : value;
    }

    /**
     * @return the clear text of a password setting, which may be stored encoded
     */
    String getPassword(String name);

    Iterable<String> propertyNames();
}
