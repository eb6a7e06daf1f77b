package oracle.dbtools.common.jdbc;

/**
 * A pool's database cannot be reached.
 */
public class ConnectionPoolException extends ConnectionPoolConfigurationException {
    public ConnectionPoolException(String message, Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = 1L;
}
