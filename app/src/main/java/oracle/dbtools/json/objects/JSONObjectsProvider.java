/*
 * Parses text into Jackson's untyped maps, lists and scalars, then presents each object as a
 * JSONObject view over its map. Object properties are converted only when get asks for them. Lists
 * are converted element by element as soon as they are reached.
 */
package oracle.dbtools.json.objects;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;

/**
 * Reads JSON text with Jackson; numbers with a fraction become BigDecimals.
 */
@Provides
public class JSONObjectsProvider implements JSONObjects {
    @Override
    public Object read(String text) throws IOException {
        return value(MAPPER.readValue(text, Object.class));
    }

    @SuppressWarnings("unchecked")
    private static Object value(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) value;
            return new JSONObject() {
                @Override
                public Iterable<String> propertyNames() {
                    return map.keySet();
                }

                @Override
                public Object get(String name) {
                    // Converted on each call, so repeated gets return new views; an absent name
                    // gives null.
                    return value(map.get(name));
                }
            };
        }
        return value instanceof List ? ((List<?>) value).stream().map(JSONObjectsProvider::value).collect(Collectors.toList()) : value;
    }

    /**
     * A fraction keeps its exact decimal value, so 0.1 stays 0.1 rather than the nearest double.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
}
