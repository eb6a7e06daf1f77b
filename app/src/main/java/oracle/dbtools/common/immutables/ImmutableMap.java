/*
 * Freezes a copy of a map: copyOf copies the entries into a LinkedHashMap, which keeps the
 * source's iteration order. AbstractMap answers get, containsKey and the rest by scanning the
 * unmodifiable entry set, so lookups are linear.
 */
package oracle.dbtools.common.immutables;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map that cannot be changed, in the order its entries were given.
 */
public final class ImmutableMap<K, V> extends AbstractMap<K, V> {
    private ImmutableMap(Map<K, V> map) {
        this.entries = Collections.unmodifiableMap(map).entrySet();
    }

    public static <K, V> ImmutableMap<K, V> copyOf(Map<? extends K, ? extends V> map) {
        return new ImmutableMap<>(new LinkedHashMap<K, V>(map));
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return entries;
    }

    private final Set<Map.Entry<K, V>> entries;
}
