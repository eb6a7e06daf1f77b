// Stand-in for Oracle's JDBC driver interface oracle.jdbc.OracleConnection.
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection {
    int PROXY_SESSION = 1;

    boolean isProxySession();

    void close(int mode) throws SQLException;
}
