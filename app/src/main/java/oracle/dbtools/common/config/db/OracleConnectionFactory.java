/*
 * Oracle connection factory that merges the caller's credentials with admin and CDB-admin users
 * read from properties, then hands both pool setup and single connections to one
 * `OraclePoolConfiguration`. Passwords in properties may use an `@`-prefixed encoding that is
 * decoded first.
 */
package oracle.dbtools.common.config.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.common.wallet.WalletCredentials;
import oracle.jdbc.pool.OracleDataSource;
import oracle.ucp.jdbc.PoolDataSource;

class OracleConnectionFactory extends ConnectionFactory {
    /**
     * Built once in the constructor, so pooled and direct connections share the same URL,
     * credentials and properties.
     */
    private final OraclePoolConfiguration conf;
    
    protected static final String CONNECT_TIMEOUT = OraclePoolConfiguration.CONNECT_TIMEOUT;
    protected static final String DEFAULT_CONNECT_TIMEOUT = OraclePoolConfiguration.DEFAULT_CONNECT_TIMEOUT;
    protected static final String TNS_NAMES_ORA = OraclePoolConfiguration.TNS_NAMES_ORA;
    
    OracleConnectionFactory(String url, ServiceCredentials credentials, Properties properties) {
        super(url, legacyCredentials(credentials, properties), properties);
        // Passes `super.credentials()`, the merged credentials the superclass holds, not the raw
        // argument.
        this.conf = new OraclePoolConfiguration(url, super.credentials(), properties);
    }

    @Override
    public PoolDataSource configure(PoolDataSource pds) throws SQLException {
        return conf.configure(pds);
    }

    @Override
    protected Connection _connection() throws SQLException {
        // A fresh, unpooled `OracleDataSource` is configured for every call.
        OracleDataSource ods = new OracleDataSource();
        return conf.configure(ods).getConnection();
    }
    
    /**
     * Null credentials are allowed: user and password become null, while admin and CDB-admin
     * values still come from the properties.
     */
    private static ServiceCredentials legacyCredentials(ServiceCredentials credentials, Properties properties) {
        String user = credentials == null ? null : credentials.user();
        char[] password = credentials == null ? null : credentials.password();
        
        String adminUser = property(properties, "db.adminUser");
        char[] adminPassword = password(properties, "db.adminUser.password");
        
        String cdbAdminUser = property(properties, "db.cdb.adminUser");
        char[] cdbAdminPassword = password(properties, "db.cdb.adminUser.password");
        
        return WalletCredentials.credentials(user, password, adminUser, adminPassword, cdbAdminUser, cdbAdminPassword);
    }
    
    private static char[] password(Properties properties, String propertyName) {
        String value = property(properties, propertyName);
        if (value==null) {
            return null;
        }
        // Untangle the legacy "@"-prefixed encoding of passwords
        if (value.startsWith("@")) {
            return Passwords.comingIn(value.substring(1))
                .toCharArray();
        } else {
            return value.toCharArray();
        }
    }
    
    private static String property(Properties properties, String propertyName) {
        return properties.getProperty(propertyName);
    }
}
