// Stand-in for Oracle's JDBC driver interface oracle.jdbc.OracleResultSet.
package oracle.jdbc;

import java.sql.ResultSet;

public interface OracleResultSet extends ResultSet {
}
