/*
 * Opens connections through DriverManager from a URL, user, password and extra properties set
 * beforehand, and wraps each one in a dynamic proxy that implements OracleConnection. The proxy
 * answers isProxySession, close, unwrap and isWrapperFor itself and forwards every other call by
 * reflection to the real connection. The log writer and login timeout belong to DriverManager, so
 * they are shared across the whole JVM.
 */
package oracle.dbtools.common.jdbc.ora.emulator;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;

/**
 * The "emulator" connection factory: connections of a plain JDBC URL, handed out as
 * {@link OracleConnection}s. They have no proxy sessions, so closing one in any mode closes it.
 */
public class OracleEmulatorDataSource implements DataSource {
    private String url;
    private String user;
    private String password;
    private Properties connectionProperties = new Properties();

    public void setURL(String url) {
        this.url = url;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setConnectionProperties(Properties properties) {
        // The given object is kept, not copied. getConnection copies it on every call, so later
        // changes to it affect later connections.
        connectionProperties = properties == null ? new Properties() : properties;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return getConnection(user, password);
    }

    @Override
    public Connection getConnection(String user, String password) throws SQLException {
        Properties info = new Properties();
        // A fresh Properties per call leaves the stored ones unchanged. User and password, when
        // set, override any given in the properties.
        info.putAll(connectionProperties);
        if (user != null) {
            info.setProperty("user", user);
        }
        if (password != null) {
            info.setProperty("password", password);
        }
        Connection c = DriverManager.getConnection(url, info);
        return (Connection) Proxy.newProxyInstance(OracleConnection.class.getClassLoader(), new Class<?>[] {OracleConnection.class},
                (proxy, m, args) -> {
                    switch (m.getName()) {
                    case "isProxySession":
                        return false;
                    // The match is on the name only, so every close overload closes the real
                    // connection, whatever its arguments.
                    case "close":
                        c.close();
                        return null;
                    case "unwrap":
                    case "isWrapperFor":
                        // When the proxy implements the requested type (OracleConnection
                        // included), the answer is the proxy itself. For other types the call
                        // falls through to the real connection.
                        if (((Class<?>) args[0]).isInstance(proxy)) {
                            return m.getName().equals("unwrap") ? proxy : true;
                        }
                        break;
                    default:
                        break;
                    }
                    try {
                        return m.invoke(c, args);
                    } catch (InvocationTargetException e) {
                        // Unwrapping gives callers the connection's own SQLException instead of
                        // the reflection wrapper.
                        throw e.getCause();
                    }
                });
    }

    @Override
    public PrintWriter getLogWriter() {
        // This method and the next three use DriverManager's global settings, so a change here
        // applies to every DriverManager user in the JVM.
        return DriverManager.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) {
        DriverManager.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) {
        DriverManager.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() {
        return DriverManager.getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T unwrap(Class<T> type) throws SQLException {
        if (type.isInstance(this)) {
            return type.cast(this);
        }
        throw new SQLException("Not a wrapper for " + type);
    }

    @Override
    public boolean isWrapperFor(Class<?> type) {
        return type.isInstance(this);
    }
}
