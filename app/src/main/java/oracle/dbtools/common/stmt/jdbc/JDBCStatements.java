package oracle.dbtools.common.stmt.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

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

    /**
     * A statement that changes rows; the binds it declares OUT or INOUT name the columns it returns.
     */
    public BindableCall call(Connection conn, Statement stmt) throws SQLException {
        String[] returning = stmt.parameters().entrySet().stream()
                .filter(p -> p.getValue().outbound())
                .map(Map.Entry::getKey).toArray(String[]::new);
        return new BindableCall(returning.length == 0 ? conn.prepareStatement(stmt.sql()) : conn.prepareStatement(stmt.sql(), returning),
                stmt, returning);
    }
}
