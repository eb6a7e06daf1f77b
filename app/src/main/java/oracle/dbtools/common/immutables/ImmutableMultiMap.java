/*
 * Stores several values per key as a LinkedHashMap of lists. A Builder collects them, and build()
 * copies each list and wraps the lists and the map as unmodifiable, so later builder changes leave
 * built maps alone. Each key's list holds at least one value, because lists are only created by
 * add, which appends at once; get relies on this when it reads element 0.
 */
package oracle.dbtools.common.immutables;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map from keys to one or more values that cannot be changed; keys and values keep the order
 * they were added in.
 */
public final class ImmutableMultiMap<K, V> {
    private ImmutableMultiMap(Map<K, List<V>> map) {
        this.map = map;
    }

    public boolean containsKey(K key) {
        return map.containsKey(key);
    }

    public ImmutableCollection<Map.Entry<K, V>> entries() {
        List<Map.Entry<K, V>> entries = new ArrayList<>();
        // Flattens key by key, with each key's values in order. For example {a=[1, 2], b=[3]}
        // gives (a,1), (a,2), (b,3).
        map.forEach((k, values) -> values.forEach(v -> entries.add(new AbstractMap.SimpleImmutableEntry<>(k, v))));
        return new ImmutableCollection<>(entries);
    }

    /**
     * The first value of the key, or null.
     */
    public V get(K key) {
        List<V> values = map.get(key);
        return values == null ? null : values.get(0);
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public Set<K> keySet() {
        return Collections.unmodifiableSet(map.keySet());
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Map<K, Collection<V>> map() {
        // The raw cast is sound because each List<V> is a Collection<V>. The lists were already
        // wrapped as unmodifiable by build().
        return (Map) Collections.unmodifiableMap(map);
    }

    /**
     * The number of values of all keys.
     */
    public int size() {
        int size = 0;
        for (List<V> values : map.values()) {
            size += values.size();
        }
        return size;
    }

    /**
     * The values of the key, or null when it has none.
     */
    public Collection<V> values(K key) {
        return map.get(key);
    }

    @Override
    public boolean equals(Object obj) {
        // Map equality ignores key order but list equality does not. Maps whose keys came in a
        // different order are equal, while the same values of a key in another order are not.
        return obj instanceof ImmutableMultiMap && map.equals(((ImmutableMultiMap<?, ?>) obj).map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return map.toString();
    }

    private final Map<K, List<V>> map;

    public static final class Builder<K, V> {
        public Builder<K, V> add(K key, V value) {
            map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            return this;
        }

        public Builder<K, V> add(ImmutableMultiMap<? extends K, ? extends V> values) {
            values.map.forEach((k, vs) -> vs.forEach(v -> add(k, v)));
            return this;
        }

        /**
         * Replaces every value of the key.
         */
        public Builder<K, V> set(K key, V value) {
            // Removing first moves the key to the end of the insertion order: with keys a, b,
            // set(a, x) leaves the order b, a.
            map.remove(key);
            return add(key, value);
        }

        public V get(K key) {
            List<V> values = map.get(key);
            return values == null ? null : values.get(0);
        }

        public Builder<K, V> remove(K key) {
            map.remove(key);
            return this;
        }

        public boolean isEmpty() {
            return map.isEmpty();
        }

        public int size() {
            // Counts by building a full copy, so each call takes time linear in the number of
            // values.
            return build().size();
        }

        public ImmutableMultiMap<K, V> build() {
            Map<K, List<V>> copy = new LinkedHashMap<>();
            map.forEach((k, vs) -> copy.put(k, Collections.unmodifiableList(new ArrayList<>(vs))));
            return new ImmutableMultiMap<>(Collections.unmodifiableMap(copy));
        }

        private final Map<K, List<V>> map = new LinkedHashMap<>();
    }
}
