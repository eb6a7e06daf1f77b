// Stand-in for UCP's interface oracle.ucp.jdbc.PoolDataSource.
package oracle.ucp.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import oracle.ucp.ConnectionLabelingCallback;

/** A connection pool; timeouts are in seconds. */
public interface PoolDataSource extends DataSource {

    /** A javax.sql.DataSource or java.sql.Driver class that makes the physical connections. */
    void setConnectionFactoryClassName(String className) throws SQLException;

    String getConnectionFactoryClassName();

    void setURL(String url) throws SQLException;

    String getURL();

    void setUser(String user) throws SQLException;

    String getUser();

    void setPassword(String password) throws SQLException;

    void setConnectionProperties(Properties properties) throws SQLException;

    Properties getConnectionProperties();

    void setConnectionPoolName(String name) throws SQLException;

    String getConnectionPoolName();

    void setInitialPoolSize(int size) throws SQLException;

    void setMinPoolSize(int size) throws SQLException;

    void setMaxPoolSize(int size) throws SQLException;

    /** How long a borrower waits for a connection when the pool is at its maximum size. */
    void setConnectionWaitTimeout(int seconds) throws SQLException;

    /** How long an idle connection above the minimum size stays open; 0 for ever. */
    void setInactiveConnectionTimeout(int seconds) throws SQLException;

    /** How often a physical connection is lent before it is closed; 0 for no limit. */
    void setMaxConnectionReuseCount(int count) throws SQLException;

    void registerConnectionLabelingCallback(ConnectionLabelingCallback callback) throws SQLException;

    /** A connection with the labels, chosen and set up by the labeling callback when there is one. */
    Connection getConnection(Properties labels) throws SQLException;
}
