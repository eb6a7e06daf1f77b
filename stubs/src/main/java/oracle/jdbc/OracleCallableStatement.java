// Stand-in for Oracle's JDBC driver interface oracle.jdbc.OracleCallableStatement.
package oracle.jdbc;

import java.sql.CallableStatement;

public interface OracleCallableStatement extends CallableStatement, OraclePreparedStatement {
}
