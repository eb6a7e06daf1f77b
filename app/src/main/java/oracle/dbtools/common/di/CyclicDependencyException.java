package oracle.dbtools.common.di;

/**
 * Creating a service needs, directly or not, the service itself.
 */
public class CyclicDependencyException extends DependencyInjectionException {
    CyclicDependencyException(String message, Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = 1L;
}
