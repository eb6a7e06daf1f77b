package oracle.dbtools.common;

/**
 * Carries a checked exception that the caller cannot recover from through code that declares none.
 */
public class UnrecoverableException extends RuntimeException {
    private UnrecoverableException(Throwable cause) {
        super(cause);
    }

    public static RuntimeException unrecoverable(Throwable cause) {
        return cause instanceof RuntimeException ? (RuntimeException) cause : new UnrecoverableException(cause);
    }

    private static final long serialVersionUID = 1L;
}
