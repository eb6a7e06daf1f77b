/*
 * Gives anything that has a size an isEmpty that is true when the size is zero.
 */
package oracle.dbtools.common.util;

public interface HasSize {
    int size();

    default boolean isEmpty() {
        return size() == 0;
    }
}
