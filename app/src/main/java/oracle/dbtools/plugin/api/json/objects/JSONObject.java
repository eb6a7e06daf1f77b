package oracle.dbtools.plugin.api.json.objects;

/**
 * A JSON object read by JSONObjects.
 */
public interface JSONObject {
    Iterable<String> propertyNames();

    /**
     * The property's value as JSONObjects.read gives values, or null.
     */
    Object get(String name);
}
