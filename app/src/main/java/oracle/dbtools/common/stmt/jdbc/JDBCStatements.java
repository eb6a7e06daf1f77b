package oracle.dbtools.common.stmt.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Prepares statements on a connection.
 */
@Provides
public class JDBCStatements {
    public BindableQuery query(Connection conn, Statement stmt) throws SQLException {
        return new BindableQuery(conn.prepareStatement(stmt.sql()), stmt);
    }
}
