// Stand-in for Oracle's JDBC driver interface oracle.jdbc.OraclePreparedStatement.
package oracle.jdbc;

import java.sql.PreparedStatement;

public interface OraclePreparedStatement extends PreparedStatement, OracleStatement {
}
