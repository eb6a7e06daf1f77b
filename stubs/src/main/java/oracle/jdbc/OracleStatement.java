// Stand-in for Oracle's JDBC driver interface oracle.jdbc.OracleStatement.
package oracle.jdbc;

import java.sql.Statement;

public interface OracleStatement extends Statement {
}
