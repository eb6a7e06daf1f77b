package oracle.dbtools.common.util;

/**
 * The order of the elements of a collection.
 */
public enum Ordering {
    /** The order they were added in. */
    INSERTION,
    /** The order of a comparator. */
    SORTED
}
