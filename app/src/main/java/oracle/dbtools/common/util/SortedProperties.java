/*
 * Properties whose keys and entrySet both come back sorted, so anything that walks them sees the
 * keys in order.
 */
package oracle.dbtools.common.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Properties that list, and so store, their keys in order.
 */
public class SortedProperties extends Properties {
    public SortedProperties() {
    }

    public SortedProperties(Properties defaults) {
        // Defaults are copied in as ordinary entries, not fall-back defaults, so they show in keys
        // and entrySet.
        putAll(defaults);
    }

    @Override
    public synchronized Enumeration<Object> keys() {
        // TreeMap sorts by the keys' natural order, so all keys must be comparable with each
        // other, for example all Strings.
        return Collections.enumeration(new TreeMap<>(this).keySet());
    }

    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        // Sorts by toString, so keys of mixed types work; two keys with the same text keep only
        // the later entry.
        TreeMap<Object, Object> sorted = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        for (Map.Entry<Object, Object> e : super.entrySet()) {
            sorted.put(e.getKey(), e.getValue());
        }
        // Returns a read-only copy, so changes cannot reach these properties through it.
        return Collections.unmodifiableSet(new LinkedHashSet<>(sorted.entrySet()));
    }

    private static final long serialVersionUID = 1L;
}
