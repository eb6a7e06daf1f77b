package oracle.dbtools.common.jdbc;

import java.util.logging.Level;

import oracle.dbtools.http.errors.ServiceUnavailableException;

/**
 * A pool cannot be made from its configuration; requests mapped to it get a 503.
 */
public class ConnectionPoolConfigurationException extends ServiceUnavailableException {
    private final String message;

    public ConnectionPoolConfigurationException(String message, Throwable cause) {
        super(Level.WARNING, cause);
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    private static final long serialVersionUID = 1L;
}
