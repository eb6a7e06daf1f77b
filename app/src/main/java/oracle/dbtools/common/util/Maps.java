package oracle.dbtools.common.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public final class Maps {
    private Maps() {
    }

    /**
     * A map of the given keys and values, alternating.
     */
    public static Map<String, String> toMap(String... keysAndValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * The map's values by key, looked up in a copy taken now.
     */
    public static Function<String, Object> asLookup(Map<String, ?> map) {
        return new LinkedHashMap<String, Object>(map)::get;
    }

    public static <K, V> Builder<K, V> builder() {
        return new Builder<>();
    }

    /**
     * Builds a map in the order of its entries; a value may be null.
     */
    public static final class Builder<K, V> {
        private Builder() {
        }

        public Builder<K, V> add(K key, V value) {
            map.put(key, value);
            return this;
        }

        public Map<K, V> build() {
            return Collections.unmodifiableMap(new LinkedHashMap<>(map));
        }

        private final Map<K, V> map = new LinkedHashMap<>();
    }
}
