/*
 * Wraps dependency injection failures in one unchecked type. Instances come only from the static
 * factories and the package's subclasses, because the constructor is package-private.
 */
package oracle.dbtools.common.di;

import java.io.IOException;

import oracle.dbtools.injector.InjectorException;

public class DependencyInjectionException extends RuntimeException {
    DependencyInjectionException(String message, Throwable cause) {
        super(message, cause);
    }

    public static DependencyInjectionException convert(InjectorException e) {
        // convert picks the subtype from the injector's message text. A null message, or one that
        // does not start with "Cyclic dependency", gives the plain type, so catching
        // CyclicDependencyException depends on that exact prefix.
        return e.getMessage() != null && e.getMessage().startsWith("Cyclic dependency")
            ? new CyclicDependencyException(e.getMessage(), e) : new DependencyInjectionException(e.getMessage(), e);
    }

    public static DependencyInjectionException ioError(IOException e) {
        return new DependencyInjectionException("Failed to read the service providers: " + e.getMessage(), e);
    }

    public static DependencyInjectionException noProvidersFound() {
        return new DependencyInjectionException("No service providers found", null);
    }

    private static final long serialVersionUID = 1L;
}
