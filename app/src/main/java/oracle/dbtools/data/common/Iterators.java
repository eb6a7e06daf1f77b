/*
 * Adapts an Iterator to the older Enumeration interface by forwarding each call, so the
 * enumeration shares the iterator's position and uses it up.
 */
package oracle.dbtools.data.common;

import java.util.Enumeration;
import java.util.Iterator;

public final class Iterators {
    private Iterators() {
    }

    public static <T> Enumeration<T> enumeration(Iterator<T> iterator) {
        return new Enumeration<T>() {
            @Override
            public boolean hasMoreElements() {
                return iterator.hasNext();
            }

            @Override
            public T nextElement() {
                // Past the end this throws whatever the iterator throws, which is
                // NoSuchElementException for the standard ones.
                return iterator.next();
            }
        };
    }
}
