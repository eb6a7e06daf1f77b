package oracle.dbtools.common.util;

import java.util.Collection;

public final class Iterables {
    private Iterables() {
    }

    public static <T> Collection<T> add(Collection<T> target, Iterable<? extends T> items) {
        for (T item : items) {
            target.add(item);
        }
        return target;
    }
}
