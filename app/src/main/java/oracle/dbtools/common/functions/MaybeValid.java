/*
 * Holds one of three outcomes of producing a value, which validity() tells apart. The factories
 * fix which fields are set, so a present error always means INVALID.
 */
package oracle.dbtools.common.functions;

/**
 * A value, the error that kept it from being made, or nothing.
 */
public final class MaybeValid<T> {
    public enum Validity {
        VALID, INVALID, NOT_PRESENT
    }

    private final T value;
    private final Throwable error;

    private MaybeValid(T value, Throwable error) {
        this.value = value;
        this.error = error;
    }

    public static <T> MaybeValid<T> valid(T value) {
        return new MaybeValid<>(value, null);
    }

    public static <T> MaybeValid<T> invalid(Throwable error) {
        return new MaybeValid<>(null, error);
    }

    public static <T> MaybeValid<T> notPresent() {
        return new MaybeValid<>(null, null);
    }

    public Validity validity() {
        // The error is checked first. A null value without an error reads as NOT_PRESENT, so
        // valid(null) reports NOT_PRESENT, not VALID.
        return error != null ? Validity.INVALID : value == null ? Validity.NOT_PRESENT : Validity.VALID;
    }

    public Throwable error() {
        return error;
    }

    public T get() {
        return value;
    }
}
