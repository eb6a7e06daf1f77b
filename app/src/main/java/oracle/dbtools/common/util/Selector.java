package oracle.dbtools.common.util;

/**
 * Decides whether a value is kept.
 */
public interface Selector<T> {
    Boolean apply(T value);
}
