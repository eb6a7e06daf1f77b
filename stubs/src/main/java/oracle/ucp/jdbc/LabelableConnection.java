// Stand-in for Oracle UCP's interface oracle.ucp.jdbc.LabelableConnection.
package oracle.ucp.jdbc;

import java.sql.SQLException;
import java.util.Properties;

/**
 * Unlike UCP, getUnmatchedConnectionLabels is absent here.
 */
public interface LabelableConnection {
    void applyConnectionLabel(String key, String value) throws SQLException;

    void removeConnectionLabel(String key) throws SQLException;

    Properties getConnectionLabels() throws SQLException;
}
