package oracle.dbtools.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public final class Iterables {
    private Iterables() {
    }

    public static <T> Collection<T> add(Collection<T> target, Iterable<? extends T> items) {
        for (T item : items) {
            target.add(item);
        }
        return target;
    }

    /**
     * Compares element by element in their natural order; a list that is a prefix of the other
     * sorts first.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static int compare(Iterable<?> values1, Iterable<?> values2) {
        Iterator<?> a = values1.iterator();
        Iterator<?> b = values2.iterator();
        while (a.hasNext() && b.hasNext()) {
            int c = ((Comparable) a.next()).compareTo(b.next());
            if (c != 0) {
                return c;
            }
        }
        return a.hasNext() ? 1 : b.hasNext() ? -1 : 0;
    }

    public static <T> Iterable<T> iterable(Enumeration<T> values) {
        return values == null ? List.of() : add(new ArrayList<T>(), () -> values.asIterator());
    }

    /**
     * The values left in the iterator, as an Iterable that can be walked more than once.
     */
    public static <T> Iterable<T> iterable(Iterator<T> values) {
        return add(new ArrayList<T>(), () -> values);
    }

    @SafeVarargs
    public static <T> Iterable<T> iterable(T... values) {
        return values == null ? List.of() : Arrays.asList(values);
    }

    public static String join(Iterable<?> values, String separator) {
        StringBuilder b = new StringBuilder();
        for (Object value : values) {
            if (b.length() > 0) {
                b.append(separator);
            }
            b.append(value);
        }
        return b.toString();
    }

    /**
     * A view that runs from the last element to the first.
     */
    public static <T> Iterable<T> reverse(Deque<T> values) {
        return values::descendingIterator;
    }

    public static <T> Iterable<T> select(Iterable<T> values, Selector<T> selector) {
        List<T> selected = new ArrayList<>();
        for (T value : values) {
            if (Boolean.TRUE.equals(selector.apply(value))) {
                selected.add(value);
            }
        }
        return selected;
    }
}
