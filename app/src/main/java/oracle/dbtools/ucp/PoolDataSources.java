/*
 * Gives one shared instance whose builder makes a UCP pool data source through
 * PoolDataSourceFactory and, in configure, sets its URL, user, password and connection properties;
 * the SSL context, fast connection failover flag and ONS configuration that configure receives go
 * unused.
 */
package oracle.dbtools.ucp;

import java.sql.SQLException;
import java.util.Properties;

import javax.net.ssl.SSLContext;

import oracle.dbtools.jdbc.DataSourceBuilderBase;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

/**
 * Configures connection pools.
 */
public final class PoolDataSources {
    private PoolDataSources() {
    }

    public static PoolDataSources instance() {
        return INSTANCE;
    }

    public Builder builder() {
        return new Builder();
    }

    /**
     * A URL left unset keeps the pool's own; TLS and ONS are not applied, as for the Oracle data
     * sources.
     */
    public static final class Builder extends DataSourceBuilderBase<PoolDataSource> {
        @Override
        protected void configure(PoolDataSource pds, String url, String user, String password, Properties connectionProperties,
                SSLContext sslContext, Boolean fastConnectionFailover, String onsConfiguration) throws SQLException {
            // Skipping a null URL leaves whatever URL the pool already has instead of clearing it.
            if (url != null) {
                pds.setURL(url);
            }
            // User, password and properties are passed on as given, null included.
            pds.setUser(user);
            pds.setPassword(password);
            pds.setConnectionProperties(connectionProperties);
        }

        @Override
        protected PoolDataSource createDataSource() {
            return PoolDataSourceFactory.getPoolDataSource();
        }
    }

    private static final PoolDataSources INSTANCE = new PoolDataSources();
}
