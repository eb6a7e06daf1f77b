package oracle.dbtools.common.jdbc.provider;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * A source of JDBC connections.
 */
public interface HasConnection extends Closeable {
    Connection getConnection(ConnectionSchemaType userType) throws SQLException;

    /**
     * A connection as the configured user.
     */
    default Connection getConnection() throws SQLException {
        return getConnection(ConnectionSchemaType.USER);
    }
}
