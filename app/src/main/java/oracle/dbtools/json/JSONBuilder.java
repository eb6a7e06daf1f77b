package oracle.dbtools.json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a JSON object from properties, kept in the order given.
 */
public final class JSONBuilder {
    private JSONBuilder(JSONOptions options) {
        this.options = options;
    }

    public static JSONBuilder o(JSONOptions options) {
        return new JSONBuilder(options);
    }

    /**
     * Sets a property to a String, Number, Boolean or null.
     */
    public JSONBuilder p(String name, Object value) {
        properties.put(name, value);
        return this;
    }

    public JSONOptions options() {
        return options;
    }

    public Map<String, Object> build() {
        return new LinkedHashMap<>(properties);
    }

    public static void render(JSONFormatter formatter, JSONOptions options, Map<String, Object> object) {
        formatter.startObject();
        object.forEach((name, value) -> {
            formatter.propertyName(name);
            formatter.value(value);
        });
        formatter.endObject();
    }

    private final JSONOptions options;
    private final Map<String, Object> properties = new LinkedHashMap<>();
}
