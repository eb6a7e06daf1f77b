/*
 * Builds the two exceptions for pools that cannot serve, naming the pool in each message.
 */
package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.DatabaseURLs;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Makes the exceptions of pools that cannot serve.
 */
public final class ConnectionPoolExceptions {
    private ConnectionPoolExceptions() {
    }

    public static ConnectionPoolException from(DataSourceIdentifier id, Configuration conf, Throwable cause) {
        // The message names the pool, the URL that DatabaseURLs derives from its configuration,
        // and the cause's message. The cause must not be null, because its message is read here.
        return new ConnectionPoolException("The database of pool " + id + " at " + new DatabaseURLs().getURL(conf)
                + " cannot be reached: " + cause.getMessage(), cause);
    }

    public static ConnectionPoolConfigurationException configurationDoesNotExist(DataSourceIdentifier id) {
        return new ConnectionPoolConfigurationException("The pool " + id + " is not configured", null);
    }
}
