package oracle.dbtools.injector;

/**
 * A scope could not provide or create what was asked of it.
 */
public class InjectorException extends RuntimeException {
    public InjectorException(String message) {
        super(message);
    }

    public InjectorException(String message, Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = 1L;
}
