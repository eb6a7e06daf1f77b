package oracle.dbtools.jdbc;

import java.sql.SQLException;
import java.util.Properties;

import javax.net.ssl.SSLContext;

import oracle.jdbc.pool.OracleDataSource;

/**
 * Configures Oracle data sources.
 */
public final class OracleDataSources {
    private OracleDataSources() {
    }

    public static OracleDataSources instance() {
        return INSTANCE;
    }

    public Builder builder() {
        return new Builder();
    }

    /**
     * The driver stand-in reaches its databases in process, so it takes no TLS context and no
     * ONS setting; those are left unapplied.
     */
    public static final class Builder extends DataSourceBuilderBase<OracleDataSource> {
        @Override
        protected void configure(OracleDataSource ds, String url, String user, String password, Properties connectionProperties,
                SSLContext sslContext, Boolean fastConnectionFailover, String onsConfiguration) {
            ds.setURL(url);
            ds.setUser(user);
            ds.setPassword(password);
            ds.setConnectionProperties(connectionProperties);
        }

        @Override
        protected OracleDataSource createDataSource() throws SQLException {
            return new OracleDataSource();
        }
    }

    private static final OracleDataSources INSTANCE = new OracleDataSources();
}
