package oracle.dbtools.common.config.db;

import java.sql.SQLException;

import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulatorDataSource;
import oracle.dbtools.common.util.Reflections;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.jdbc.pool.OracleDataSource;
import oracle.jdbc.replay.OracleDataSourceImpl;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * Connection factory types.
 */
public enum ConnectionFactoryType {
    
    /**
     * A custom factory.  The factory class is taken from the configured JDBC
     * driver name.
     */
    CUSTOM(null, "custom", false),
    
    /**
     * The default connection factory.
     */
    DEFAULT(OracleDataSource.class, "default", true),
    
    /**
     * The Oracle emulator connection factory.
     */
    EMULATOR(OracleEmulatorDataSource.class, "emulator", true),
    
    /**
     * The replay connection factory.
     */
    REPLAY(OracleDataSourceImpl.class, "replay", true);
    
    /**
     * Defines a connection factory type.
     * 
     * @param factoryType The factory type.
     * 
     * @param moniker The moniker for this connection factory type.
     * 
     * @param validate When true, the connection string is validated.
     */
    ConnectionFactoryType(final Class<?> factoryType,
            final String moniker,
            final boolean validate) {
        
        this.factoryType = factoryType;
        this.moniker = moniker;
        this.validate = validate;
    }
    
    /**
     * Updates Java Database Connection (JDBC) pooled connection factory.
     * 
     * @param pds The JDBC pooled connection factory.
     * 
     * @param conf The connection factory configuration.
     * 
     * @throws SQLException When an error occurs.
     */
    public void configure(final PoolDataSource pds,
            final Configuration conf) throws SQLException {
        
        // Custom factories take their class name from `jdbc.driverName`. If it is absent, they
        // fall back to the default type's class.
        if (CUSTOM == this) {
            final String jdbcDriver = conf.get(
                    DatabaseConstants.JDBC_DRIVER_NAME,
                    DEFAULT.factoryType.getName());
            pds.setConnectionFactoryClassName(jdbcDriver);
        } else {
            // Reached only when not `CUSTOM`, so the overload below does not throw here.
            configure(pds);
        }
    }
    
    /**
     * Returns the connection factory type.
     * 
     * @return The connection factory type or null when not available.
     */
    public Class<?> factoryType() {
        return this.factoryType;
    }
    
    /**
     * Returns the connection factory type.
     * 
     * @param conf The configuration.
     * 
     * @return The connection factory type or null when not specified.
     */
    public Class<?> factoryType(final Configuration conf) {
        // Only `CUSTOM` has no fixed type. Its class is loaded by the configured driver name. Null
        // lets the connection factory builder choose by URL.
        if (this.factoryType == null) {
            final String jdbcDriver = conf.get(DatabaseConstants.
                    JDBC_DRIVER_NAME);
            if (jdbcDriver == null) {
                return null;
            }
            return Reflections.clazz(jdbcDriver);
        }
        return factoryType;
    }
    
    /**
     * Returns the moniker for this connection factory.
     * 
     * @return The moniker for this connection factory type.
     */
    public String moniker() {
        return this.moniker;
    }
    
    /**
     * Returns true to enable connection URL validation.
     * 
     * @return True to enable connection URL validation.
     */
    public boolean validate() {
        return this.validate;
    }
    
    /**
     * Configures an existing pool data source.
     * 
     * @param pds The pool data source.
     * 
     * @return The updated pool data source.
     * 
     * @throws IllegalStateException When the connection factory type is custom.
     */
    PoolDataSource configure(final PoolDataSource pds) throws SQLException {
        if (CUSTOM == this) {
            throw new IllegalStateException();
        }
        // `factoryType` is non-null for every constant except `CUSTOM`, which is excluded above.
        pds.setConnectionFactoryClassName(this.factoryType.getName());
        return pds;
    }
    
    /**
     * Returns the connection factory type.
     * 
     * @param conf The configuration.
     * 
     * @return The connection factory type.
     */
    public static ConnectionFactoryType connectionFactoryType(
            final Configuration conf) {
        
        // An explicit moniker wins. The match is exact and case-sensitive, and a missing entry
        // matches no constant.
        final String moniker = conf.get("jdbc.connectionFactory");
        for (final ConnectionFactoryType factory : values()) {
            if (factory.moniker.equals(moniker)) {
                return factory;
            }
        }
        final String connectionType = conf.get(DatabaseConstants.
                DB_CONNECTION_TYPE);
        final String customURL = conf.get(DatabaseConstants.DB_CUSTOMURL);
        // A custom URL starting with "jdbc:oracle:", after trimming, selects `DEFAULT` even when a
        // driver name is also configured.
        if (customURL != null && customURL.trim().startsWith("jdbc:oracle:")) {
            return DEFAULT;
        }
        final String jdbcDriver = conf.get(DatabaseConstants.JDBC_DRIVER_NAME);
        // Without a driver name, only the "customurl" connection type gives `CUSTOM`. For example,
        // "basic", "tns" or an absent type give `DEFAULT`.
        if (jdbcDriver == null) {
            return DatabaseConstants.CONN_TYPE_CUSTOMURL.equals(connectionType) ?
                    CUSTOM : DEFAULT;
        }
        // A driver name combined with a URL that is not Oracle means a custom factory.
        return CUSTOM;
    }
    
    /**
     * Returns the pool data source connection factory type.
     * 
     * @param pool The pool data source.
     * 
     * @return Returns the connection factory type.
     */
    public static ConnectionFactoryType connectionFactoryType(
            final PoolDataSource pool) {
        
        final String driver = pool.getConnectionFactoryClassName();
        for (final ConnectionFactoryType factory : values()) {
            // `CUSTOM` is skipped because it has no class.
            if (factory.factoryType != null && factory.factoryType.getName().
                    equals(driver)) {
                return factory;
            }
        }
        // Unknown or null class names map to `CUSTOM`.
        return CUSTOM;
    }
    
    /**
     * The factory type or null for custom factories.
     */
    private final Class<?> factoryType;
    
    /**
     * The moniker for a factory type.
     */
    private final String moniker;
    
    /**
     * The Oracle JDBC driver URL prefix.
     */
    private static final String ORACLE_DRIVER_URL_PREFIX = "jdbc:oracle:";
    
    /**
     * When true, connection URLs are validated.
     */
    private final boolean validate;
}
