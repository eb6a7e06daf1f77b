/*
 * Tests strings, maps and collections for null or emptiness, with one overload per type so that
 * each uses its own isEmpty.
 */
package oracle.dbtools.common.util;

import java.util.Collection;
import java.util.Map;

public final class NullOrEmpty {
    private NullOrEmpty() {
    }

    public static boolean nullOrEmpty(String value) {
        // A blank string such as " " counts as not empty here.
        return value == null || value.isEmpty();
    }

    public static boolean nullOrEmpty(Map<?, ?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean nullOrEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }
}
