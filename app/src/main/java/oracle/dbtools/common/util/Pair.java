package oracle.dbtools.common.util;

/**
 * Two values of a result.
 */
public record Pair<A, B>(A first, B second) {
    public static <A, B> Pair<A, B> pair(A first, B second) {
        return new Pair<>(first, second);
    }
}
