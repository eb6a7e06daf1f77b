// Stand-in for Oracle's JDBC driver class oracle.jdbc.pool.OracleDataSource; its connections come from oracle.jdbc.OracleDriver.
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.OracleDriver;

/**
 * A data source for a jdbc:oracle:thin: URL. The user and password may also come as the
 * connection properties "user" and "password".
 */
public class OracleDataSource implements oracle.jdbc.datasource.OracleDataSource {
    private String url;
    private String user;
    private String password;
    private Properties connectionProperties = new Properties();

    public void setURL(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUser() {
        return user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setConnectionProperties(Properties properties) {
        connectionProperties = properties == null ? new Properties() : properties;
    }

    public Properties getConnectionProperties() {
        return connectionProperties;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return getConnection(user, password);
    }

    @Override
    public Connection getConnection(String user, String password) throws SQLException {
        Properties info = new Properties();
        info.putAll(connectionProperties);
        if (user != null) {
            info.setProperty("user", user);
        }
        if (password != null) {
            info.setProperty("password", password);
        }
        return OracleDriver.open(url, info);
    }
}
