package oracle.dbtools.plugin.api.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The database a request or tenant is mapped to.
 */
public interface JDBCDataSource {
    /**
     * A connection as the pool's user.
     */
    Connection getConnection() throws SQLException;

    /**
     * A connection as the database user, whose credentials the database checks.
     */
    Connection getConnection(String user, String password) throws SQLException;
}
