package oracle.dbtools.plugin.api.json;

/**
 * Writes JSON text as a stream of events.
 */
public interface JSONWriter {
    void startObject();

    void endObject();

    void startArray();

    void endArray();

    void propertyName(String name);

    void property(String name, String value);

    /**
     * Writes a String, Number, Boolean or null.
     */
    void value(Object value);
}
