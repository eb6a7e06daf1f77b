package oracle.dbtools.common.config.db;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.sql.DataSource;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.jdbc.provider.HasConnection;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.Reflections;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.common.wallet.WalletCredentials;
import oracle.dbtools.jdbc.DataSourceBuilder;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.ucp.PoolDataSources;
import oracle.jdbc.datasource.OracleDataSource;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * JavaBean-style Java Database Connection (JDBC) connection factory.
 */
public abstract class ConnectionFactory implements HasConnection {
    
    /**
     * The SQL client credentials.
     */
    private final ServiceCredentials credentials;
    
    /**
     * The optional JDBC connection properties.
     */
    protected final Properties properties;
    
    /**
     * The JDBC connection URL.
     */
    protected final String url;
    
    /**
     * Creates a new connection factory from a JDBC connection URL, client
     * credentials and optional connection properties.
     * 
     * @param url The JDBC connection URL.
     * 
     * @param credentials The client credentials.
     * 
     * @param properties The optional JDBC connection properties.
     */
    protected ConnectionFactory(final String url,
            final ServiceCredentials credentials,
            final Properties properties) {
        
        this.url = url;
        this.credentials = credentials;
        // A null argument becomes an empty property set, so subclasses can iterate `properties`
        // without a null check.
        this.properties = properties == null ? new SortedProperties() :
            new SortedProperties(properties);
    }
    
    /**
     * Closes the connection provider.
     * 
     * @throws IOException When an error occurs.
     */
    @Override
    public void close() throws IOException {
    }
    
    /**
     * Returns the service credentials.
     * 
     * @return The service credentials or null when not defined.
     */
    public ServiceCredentials credentials() {
        return credentials;
    }
    
    /**
     * Configures a pool data source.
     * 
     * @param pds The pool data source.
     * 
     * @return The configured pool data source.
     * 
     * @throws SQLException When an error occurs.
     */
    public PoolDataSource configure(final PoolDataSource pds) throws
            SQLException {
        
        final DataSourceBuilder<PoolDataSource> pdsBuilder =
                PoolDataSources.instance().builder();
        pdsBuilder.url(url);
        // Credentials are optional here. Without them the pool gets only the URL and connection
        // properties.
        if (credentials != null) {
            credentials.configure(pdsBuilder);
        }
        // Connection properties are applied after the URL and credentials.
        pdsBuilder.connectionProperties(properties);
        return pdsBuilder.configure(pds);
    }
    
    /**
     * @see oracle.dbtools.common.jdbc.provider.HasConnection#
     * getConnection(oracle.dbtools.common.jdbc.provider.ConnectionSchemaType)
     */
    @Override
    public Connection getConnection(final ConnectionSchemaType userType) throws
            SQLException {
        
        // A factory without a URL cannot hand out connections. This is checked before the schema
        // type.
        if (this.url == null) {
            throw new IllegalStateException();
        }
        
        // Administrator connections are refused. Every other schema type gets the same connection
        // from `_connection()`.
        if (ConnectionSchemaType.ADMINISTRATOR == userType) {
            throw new IllegalArgumentException(userType.toString());
        }
        
        return _connection();
    }
    
    /**
     * Creates a new ConnectionFactory.Builder from the current connection
     * factory.
     * 
     * @return A new ConnectionFactory.Builder from the current connection
     * factory.
     */
    public Builder modify() {
        // The new builder gets no factory type. Building from it picks the kind from the URL
        // alone, so a factory that came from a custom data source or driver class is not rebuilt
        // as one.
        return new Builder().
                url(this.url).
                credentials(this.credentials).
                properties(this.properties);
    }
    
    /**
     * Returns the user name of this connection factory as an upper case
     * string.
     * 
     * @return The user name of this connection factory as an upper case
     * string, or null when no user name is defined.
     */
    public String user() {
        final String user = credentials == null ? null : credentials.user();
        return user == null ? null : user.toUpperCase();
    }
    
    /**
     * Returns a JDBC connection.
     * 
     * @return A JDBC connection.
     * 
     * @throws SQLException When an error occurs.
     */
    protected abstract Connection _connection() throws SQLException;
    
    /**
     * Creates a new Builder for a connection factory.
     * 
     * @return A new Builder for a connection factory.
     */
    public static Builder builder() {
        return new Builder();
    }
    
    /**
     * Creates a new connection factory from the specified configuration.
     * 
     * @param conf The configuration.
     * 
     * @return A new connection factory from the specified configuration.
     * 
     * @throws NullPointerException When the configuration is null.
     */
    public static ConnectionFactory from(final Configuration conf) {
        return new Builder().from(conf).build();
    }
    
    /**
     * Returns the specified factory type as a data source.
     * 
     * @param factoryType The factory type.
     * 
     * @return The specified factory type as a data source.
     */
    private static DataSource asDataSource(final Class<?> factoryType) {
        // Only reached for the `DATA_SOURCE` kind. That kind needs a non-null type that is
        // assignable to `DataSource`, so the cast holds.
        return DataSource.class.cast(Reflections.newInstance(factoryType));
    }
    
    /**
     * Returns the specified factory type as a driver.
     * 
     * @param factoryType The factory type or null.
     * 
     * @return The specified factory type as a driver.
     */
    private static Driver asDriver(final Class<?> factoryType) {
        // A null driver makes `DriverConnectionFactory` fall back to `DriverManager`.
        if (factoryType == null) {
            return null;
        }
        return Driver.class.cast(Reflections.newInstance(factoryType));
    }
    
    /**
     * The database URLs.
     */
    private static final DatabaseURLs URLS = new DatabaseURLs();
    
    /**
     * Builder for connection factories. All fields start out null. `build()` needs a URL; every
     * other field may stay unset.
     */
    public static class Builder {
        
        /**
         * The service credentials.
         */
        private ServiceCredentials credentials;
        
        /**
         * Builds a new connection factory.
         */
        public ConnectionFactory build() {
            // Throws `NullPointerException` when no URL was set.
            final FactoryKind kind = FactoryKind.kind(factoryType, url);
            switch (kind) {
            case ORACLE_DATA_SOURCE:
                // The factory type is not passed on for this kind; only the URL, credentials and
                // properties are.
                return new OracleConnectionFactory(url, credentials, properties);
            case DATA_SOURCE:
                final DataSource dataSource = asDataSource(this.factoryType);
                return new DataSourceConnectionFactory(FallbackLog.log(),
                        dataSource, url, credentials, properties);
            default:
                // Reached for `DRIVER`. The factory type may be null here, which selects
                // `DriverManager`.
                final Driver driver = asDriver(this.factoryType);
                return new DriverConnectionFactory(driver, url, credentials,
                        properties);
            }
        }
        
        /**
         * Updates the factory type.
         * 
         * @param factoryType The factory type or null.
         * 
         * @return This builder.
         */
        public Builder factoryType(final Class<?> factoryType) {
            this.factoryType = factoryType;
            return this;
        }
        
        /**
         * Reads the factory type, URL, user name, password and properties from one configuration.
         * The password is read through `getPassword` rather than `get`.
         */
        public Builder from(final Configuration conf) {
            final ConnectionFactoryType connectionFactoryType =
                    ConnectionFactoryType.connectionFactoryType(conf);
            final Class<?> factoryType = connectionFactoryType.
                    factoryType(conf);
            final String url = URLS.getURL(conf);
            final String passwd = conf.getPassword(
                    DatabaseConstants.DB_PASSWORD);
            final String username = conf.get(DatabaseConstants.DB_USERNAME);
            // Every configuration entry becomes a connection property, not only JDBC keys.
            final Properties properties = asProperties(conf);
            return factoryType(factoryType).url(url).
                    user(username, passwd).properties(properties);
        }
        
        /**
         * Updates the Java Database Connection (JDBC) Uniform Resource Locator
         * (URL) properties.
         * 
         * @param properties The Java Database Connection (JDBC) Uniform Resource
         * Locator (URL) properties.
         * 
         * @return This builder.
         */
        public Builder properties(final Properties properties) {
            this.properties = new SortedProperties(properties);
            return this;
        }
        
        /**
         * Updates the Java Database Connection (JDBC) Uniform Resource Locator
         * (URL).
         * 
         * @param url The Java Database Connection (JDBC) Uniform Resource
         * Locator (URL).
         * 
         * @return This builder.
         */
        public Builder url(final String url) {
            this.url = url;
            return this;
        }
        
        /**
         * Updates the user authentication.
         * 
         * @param user The user.
         * 
         * @param password The password or null.
         * 
         * @return This builder.
         */
        public Builder user(final String user,
                final String password) {
            // A null password stays null rather than becoming an empty array.
            return user(user, password == null ? null :
                    password.toCharArray());
        }
        
        /**
         * Updates the user authentication.
         * 
         * @param user The user.
         * 
         * @param password The password or null.
         * 
         * @return This builder.
         */
        public Builder user(final String user, final char[] password) {
            return credentials(WalletCredentials.credentials(user, password));
        }
        
        /**
         * Returns the configuration as a properties instance.
         * 
         * @param conf The configuration.
         * 
         * @return The configuration as a properties instance.
         */
        private Properties asProperties(final Configuration conf) {
            final Properties props = new SortedProperties();
            for (final String name : conf.propertyNames()) {
                final String value = conf.get(name);
                props.put(name, value);
            }
            return props;
        }
        
        /**
         * Configures the service credentials.
         * 
         * @param credentials The service credentials.
         * 
         * @return This builder.
         */
        public Builder credentials(final ServiceCredentials credentials) {
            this.credentials = credentials;
            return this;
        }
        
        /**
         * The connection factory type.
         */
        private Class<?> factoryType = null;
        
        /**
         * The Java Database Connection (JDBC) Uniform Resource Locator (URL)
         * properties.
         */
        private Properties properties;
        
        /**
         * The Java Database Connection (JDBC) Uniform Resource Locator (URL).
         */
        private String url;
    }
    
    /**
     * A connection factory property.
     */
    static class Property {
        
        /**
         * Defines a connection factory property.
         * 
         * @param log The logger service.
         * 
         * @param setter The setter method.
         * 
         * @param type The property type.
         */
        Property(final Log log, final Method setter, final Class<?> type) {
            this.log = log;
            this.setter = setter;
            this.type = type;
        }
        
        /**
         * Sets the property for the specified data source instance.
         * 
         * @param instance The data source.
         * 
         * @param text The string representation of the property value.  Nothing
         * happens when null.
         * 
         * @throws IllegalArgumentException When the text value is not parseable
         * as the property type.
         * 
         * @throws NullPointerException When a container is required for the
         * new value and the provided instance is null.
         */
        void set(final Object instance, final String text) {
            // A null text leaves the property untouched, so the data source keeps its own value.
            if (text != null) {
                // Parse failures are thrown from outside the try block and reach the caller.
                // Failures while invoking the setter are only logged at fine level, and the value
                // is dropped.
                final Object value = PrimitiveTypes.valueOf(text, type);
                try {
                    setter.invoke(instance, value);
                } catch (final IllegalAccessException |
                        IllegalArgumentException | InvocationTargetException e) {
                    log.fine(e);
                }
            }
        }
        
        /**
         * The logger service.
         */
        private final Log log;
        
        /**
         * The setter method.
         */
        private final Method setter;
        
        /**
         * The property type.
         */
        private final Class<?> type;
    }
    
    /**
     * A JavaBean-style SQL data source-based connection provider.
     */
    private static class DataSourceConnectionFactory extends ConnectionFactory {
        
        /**
         * Defines a JavaBean-style SQL data source connection provider.
         */
        DataSourceConnectionFactory(final Log log,
                final DataSource dataSource,
                final String url,
                final ServiceCredentials credentials,
                final Properties properties) {
            
            super(url, credentials, properties);
            
            this.dataSource = dataSource;
            // Introspects the runtime class, so setters specific to the implementation are found,
            // not just those of `DataSource`.
            final Class<?> type = dataSource.getClass();
            final Map<String, Property> writableProperties =
                    new LinkedHashMap<>();
            try {
                final PropertyDescriptor[] descriptors = Introspector.
                        getBeanInfo(type).getPropertyDescriptors();
                for (final PropertyDescriptor descriptor : descriptors) {
                    final String name = descriptor.getName();
                    final Method setter = descriptor.getWriteMethod();
                    if (setter != null) {
                        // JavaBeans write methods take exactly one parameter.
                        final Class<?> propertyType = setter.
                                getParameterTypes()[0];
                        final Property prop = new Property(log, setter,
                                propertyType);
                        // Keys are upper-cased so lookups ignore case: "url", "Url" and "URL" all
                        // match property URL. If two properties differ only by case, the one seen
                        // last replaces the earlier one.
                        writableProperties.put(name.toUpperCase(), prop);
                    }
                }
            } catch (final IntrospectionException e) {
                // On introspection failure the map stays empty. Every `setProperty` call then does
                // nothing, and the data source keeps its own settings.
                log.fine(e);
            }
            this.writableProperties = writableProperties;
        }
        
        @Override
        protected Connection _connection() throws SQLException {
            final String user = credentials() == null ? null : credentials().user();
            final char[] password = credentials() == null ? null : credentials().password();
            // The URL and user are set first and the configured properties after. A configured
            // property with the same name therefore overrides them. These setters change the one
            // shared data source on every call.
            setProperty("url", this.url);
            setProperty("user", user);
            // Without a password, any password set earlier on the data source stays in place.
            if (password != null) {
                setProperty("password", new String(password));
            }
            for (final Map.Entry<Object, Object> prop :
                    properties.entrySet()) {
                
                final String name = prop.getKey().toString();
                final String value = prop.getValue() == null ? null :
                    prop.getValue().toString();
                setProperty(name, value);
            }
            // Explicit credentials are only used when both parts are present. Otherwise the data
            // source relies on the properties set above.
            if (user != null && password != null) {
                return dataSource.getConnection(user, new String(password));
            }
            return dataSource.getConnection();
        }
        
        /**
         * Sets the property using the native property type.
         * 
         * @param name The property name.
         * 
         * @param value The string representation of the property value.  Nothing
         * happens when null.
         */
        private void setProperty(final String name, final String value) {
            // Names not matching a writable bean property are ignored.
            final Property prop = writableProperties.get(name.toUpperCase());
            if (prop != null) {
                prop.set(dataSource, value);
            }
        }
        
        /**
         * The SQL data source.
         */
        private final DataSource dataSource;
        
        /**
         * A map used to set writable properties automatically.
         */
        private final Map<String, Property> writableProperties;
    }
    
    /**
     * A JDBC driver-based connection provider.
     */
    private static class DriverConnectionFactory extends ConnectionFactory {
        
        /**
         * Defines a JDBC driver-based connection provider.
         * 
         * @param driver The JDBC driver.  When null, the standard driver
         * mechanism is used.
         */
        DriverConnectionFactory(final Driver driver,
                final String url,
                final ServiceCredentials credentials,
                final Properties properties) {
            
            super(url, credentials, properties);
            this.driver = driver;
        }
        
        @Override
        protected Connection _connection() throws SQLException {
            final String user = credentials() == null ? null : credentials().user();
            final char[] password = credentials() == null ? null : credentials().password();
            // `properties` becomes the defaults, not the contents. The user and password here
            // shadow any configured values without changing the shared set. The defaults are seen
            // through `getProperty` and `stringPropertyNames`, but not through `keySet` or
            // `entrySet`.
            final Properties props = new Properties(properties);
            if (user != null) {
                props.setProperty("user", user);
            }
            if (password != null) {
                props.setProperty("password", new String(password));
            }
            if (driver == null) {
                // `DriverManager` picks a registered driver that accepts the URL.
                return DriverManager.getConnection(url, props);
            }
            // Per the JDBC contract, `connect` returns null when the driver does not accept the
            // URL, so this method can return null.
            return driver.connect(url, props);
        }
        
        /**
         * The JDBC driver.
         */
        private final Driver driver;
    }
    
    /**
     * A factory type.
     */
    private enum FactoryKind {
        
        DATA_SOURCE,
        
        DRIVER,
        
        ORACLE_DATA_SOURCE;
        
        /**
         * Returns the factory kind from a factory type and Java Database
         * Connection (JDBC) Uniform Resource Locator (URL).
         * 
         * @param factoryType The connection factory type or null.
         * 
         * @param url The JDBC URL.
         * 
         * @return The factory kind.
         */
        static FactoryKind kind(final Class<?> factoryType,
                final String url) {
            
            // The URL is required for every kind, even when a factory type is given.
            Objects.requireNonNull(url);
            if (factoryType == null) {
                // Without a type, the URL prefix decides. For example, "jdbc:oracle:thin:@..."
                // gives `ORACLE_DATA_SOURCE`, and "jdbc:h2:mem:" gives `DRIVER`. The prefix match
                // is case-sensitive and the URL is not trimmed.
                return url.startsWith("jdbc:oracle:") ? ORACLE_DATA_SOURCE :
                    DRIVER;
            }
            // Must come before the `DataSource` check: an Oracle data source is also a
            // `DataSource` and would otherwise be classed as `DATA_SOURCE`.
            if (OracleDataSource.class.isAssignableFrom(factoryType)) {
                return ORACLE_DATA_SOURCE;
            }
            if (DataSource.class.isAssignableFrom(factoryType)) {
                return DATA_SOURCE;
            }
            // Any type that is not a data source is treated as a `Driver` class.
            return DRIVER;
        }
    }
}
