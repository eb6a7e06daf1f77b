// Stand-in for UCP's pool class oracle.ucp.jdbc.PoolDataSourceImpl: a small connection pool over the configured connection factory.
package oracle.ucp.jdbc;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.ucp.ConnectionLabelingCallback;

/**
 * Lends physical connections made by the connection factory class and takes them back on close.
 * The initial size is opened on first use and the minimum size kept open; idle connections
 * above the minimum size close after the inactive timeout. A borrower waits up to the wait
 * timeout when the maximum size is open. Lent connections also implement LabelableConnection and
 * ValidConnection.
 */
public class PoolDataSourceImpl implements PoolDataSource {
    private String factory;
    private String url;
    private String user;
    private String password;
    private String name;
    private Properties properties = new Properties();
    private int initialSize;
    private int minSize;
    private int maxSize = Integer.MAX_VALUE;
    private int waitTimeout = 3;
    private int inactiveTimeout;
    private int maxReuse;
    private ConnectionLabelingCallback callback;
    private final Deque<Pooled> idle = new ArrayDeque<>();
    private int open;
    private boolean started;

    /** A physical connection with its user, labels and uses. */
    private final class Pooled {
        final Connection physical;
        final String user;
        final Properties labels = new Properties();
        int uses;
        long since;
        boolean invalid;

        Pooled(Connection physical, String user) {
            this.physical = physical;
            this.user = user;
        }

        /** A handle on the physical connection that returns it to the pool on close. */
        Connection lend() {
            Set<Class<?>> types = new LinkedHashSet<>(List.of(LabelableConnection.class, ValidConnection.class));
            for (Class<?> k = physical.getClass(); k != null; k = k.getSuperclass()) {
                for (Class<?> type : k.getInterfaces()) {
                    if (Connection.class.isAssignableFrom(type)) {
                        types.add(type);
                    }
                }
            }
            boolean[] closed = {false};
            return (Connection) Proxy.newProxyInstance(PoolDataSourceImpl.class.getClassLoader(),
                    types.toArray(new Class<?>[0]), (proxy, m, args) -> {
                switch (m.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "isClosed":
                    return closed[0];
                case "close":
                    if (args == null) {
                        if (!closed[0]) {
                            closed[0] = true;
                            release(this);
                        }
                        return null;
                    }
                    break;
                default:
                    break;
                }
                if (closed[0] && m.getDeclaringClass() != Object.class) {
                    throw new SQLException("The connection is closed", "08003");
                }
                switch (m.getName()) {
                case "applyConnectionLabel":
                    labels.setProperty((String) args[0], (String) args[1]);
                    return null;
                case "removeConnectionLabel":
                    labels.remove(args[0]);
                    return null;
                case "getConnectionLabels":
                    Properties copy = new Properties();
                    copy.putAll(labels);
                    return copy;
                case "setInvalid":
                    invalid = true;
                    return null;
                case "isValid":
                    if (args == null) {
                        return !invalid && physical.isValid(0);
                    }
                    break;
                case "unwrap":
                    if (((Class<?>) args[0]).isInstance(proxy)) {
                        return proxy;
                    }
                    break;
                default:
                    break;
                }
                try {
                    return m.invoke(physical, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });
        }
    }

    @Override
    public Connection getConnection() throws SQLException {
        return lend(user, password, null);
    }

    @Override
    public Connection getConnection(String user, String password) throws SQLException {
        return lend(user, password, null);
    }

    @Override
    public Connection getConnection(Properties labels) throws SQLException {
        return lend(user, password, labels);
    }

    private Connection lend(String user, String password, Properties labels) throws SQLException {
        Pooled c;
        synchronized (this) {
            // Refilling to the minimum size happens only here, when a connection is borrowed,
            // whereas UCP also restores the minimum from its background timer.
            for (int size = started ? minSize : Math.max(initialSize, minSize); open < size;) {
                idle.push(create(this.user, this.password));
            }
            started = true;
            long end = System.currentTimeMillis() + waitTimeout * 1000L;
            while ((c = pick(user, labels)) == null && open >= maxSize) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new SQLException("No connection available in pool " + name + " within " + waitTimeout + "s", "08001");
                }
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new SQLException(e);
                }
            }
            if (c == null) {
                c = create(user, password);
            }
        }
        Connection handle = c.lend();
        if (labels != null && callback != null && callback.cost(labels, c.labels) != 0) {
            callback.configure(labels, handle);
        }
        return handle;
    }

    /**
     * Takes the cheapest idle connection of the user, closing on the way those closed or idle too
     * long. Without a callback any connection serves, one with the labels first.
     */
    private Pooled pick(String user, Properties labels) throws SQLException {
        long now = System.currentTimeMillis();
        Pooled best = null;
        int bestCost = Integer.MAX_VALUE;
        for (Iterator<Pooled> it = idle.iterator(); it.hasNext();) {
            Pooled c = it.next();
            // The inactive timeout is checked only while a borrower scans the idle connections, so
            // a pool that nobody borrows from keeps them open; UCP checks it on a timer every
            // timeout check interval, 30 seconds by default.
            if (c.physical.isClosed() || inactiveTimeout > 0 && open > minSize && now - c.since > inactiveTimeout * 1000L) {
                it.remove();
                discard(c);
                continue;
            }
            int cost = !Objects.equals(c.user, user) ? Integer.MAX_VALUE : labels == null ? 0
                    : callback != null ? callback.cost(labels, c.labels) : labels.equals(c.labels) ? 0 : 1;
            if (cost < bestCost) {
                best = c;
                bestCost = cost;
            }
        }
        idle.remove(best);
        return best;
    }

    private Pooled create(String user, String password) throws SQLException {
        Properties info = new Properties();
        info.putAll(properties);
        if (user != null) {
            info.setProperty("user", user);
        }
        if (password != null) {
            info.setProperty("password", password);
        }
        if (factory == null) {
            throw new SQLException("No connection factory class name set", "08001");
        }
        Connection c;
        try {
            Object source = Class.forName(factory).getConstructor().newInstance();
            if (source instanceof Driver) {
                c = ((Driver) source).connect(url, info);
            } else {
                set(source, "setURL", url);
                set(source, "setConnectionProperties", properties);
                DataSource ds = (DataSource) source;
                c = info.getProperty("user") == null ? ds.getConnection()
                        : ds.getConnection(info.getProperty("user"), info.getProperty("password"));
            }
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new SQLException("Cannot make connections with " + factory, "08001", e);
        }
        if (c == null) {
            throw new SQLException(factory + " does not accept " + url, "08001");
        }
        open++;
        return new Pooled(c, user);
    }

    /** Calls the target's one-argument setter of that name, in any case, when it has one. */
    private static void set(Object target, String setter, Object value) throws ReflectiveOperationException {
        for (Method m : target.getClass().getMethods()) {
            if (value != null && m.getName().equalsIgnoreCase(setter) && m.getParameterCount() == 1
                    && m.getParameterTypes()[0].isInstance(value)) {
                m.invoke(target, value);
                return;
            }
        }
    }

    private synchronized void release(Pooled c) {
        c.since = System.currentTimeMillis();
        if (c.invalid || maxReuse > 0 && ++c.uses >= maxReuse) {
            discard(c);
        } else {
            idle.push(c);
        }
        notifyAll();
    }

    private void discard(Pooled c) {
        open--;
        try {
            c.physical.close();
        } catch (SQLException e) {
            // the connection is dropped either way
        }
        notifyAll();
    }

    @Override
    public void setConnectionFactoryClassName(String className) {
        factory = className;
    }

    @Override
    public String getConnectionFactoryClassName() {
        return factory;
    }

    @Override
    public void setURL(String url) {
        this.url = url;
    }

    @Override
    public String getURL() {
        return url;
    }

    @Override
    public void setUser(String user) {
        this.user = user;
    }

    @Override
    public String getUser() {
        return user;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public void setConnectionProperties(Properties properties) {
        this.properties = properties == null ? new Properties() : properties;
    }

    @Override
    public Properties getConnectionProperties() {
        return properties;
    }

    @Override
    public void setConnectionPoolName(String name) {
        this.name = name;
    }

    @Override
    public String getConnectionPoolName() {
        return name;
    }

    @Override
    public void setInitialPoolSize(int size) {
        // Like the minimum and maximum setters below, this stores any value without a range check,
        // whereas UCP rejects an invalid size, such as a negative one, with SQLException.
        initialSize = size;
    }

    @Override
    public void setMinPoolSize(int size) {
        minSize = size;
    }

    @Override
    public void setMaxPoolSize(int size) {
        maxSize = size;
    }

    @Override
    public void setConnectionWaitTimeout(int seconds) {
        waitTimeout = seconds;
    }

    @Override
    public void setInactiveConnectionTimeout(int seconds) {
        inactiveTimeout = seconds;
    }

    @Override
    public void setMaxConnectionReuseCount(int count) {
        maxReuse = count;
    }

    @Override
    public void registerConnectionLabelingCallback(ConnectionLabelingCallback callback) {
        this.callback = callback;
    }

    @Override
    public PrintWriter getLogWriter() {
        return null;
    }

    @Override
    public void setLogWriter(PrintWriter out) {
        // the pool logs nothing
    }

    @Override
    public void setLoginTimeout(int seconds) {
        // connections are waited for by the connection wait timeout
    }

    @Override
    public int getLoginTimeout() {
        return 0;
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
