// Stand-in for Oracle UCP's interface oracle.ucp.jdbc.ValidConnection.
package oracle.ucp.jdbc;

import java.sql.SQLException;

public interface ValidConnection {
    boolean isValid() throws SQLException;

    void setInvalid() throws SQLException;
}
