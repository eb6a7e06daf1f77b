package oracle.dbtools.jdbc;

import java.sql.SQLException;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.sql.DataSource;

/**
 * Collects the settings of a data source and applies them to one.
 */
public interface DataSourceBuilder<T extends DataSource> {
    void url(String url);

    void credentials(String user, char[] password);

    /**
     * Adds the properties to those given before; a later value replaces an earlier one.
     */
    void connectionProperties(Properties properties);

    void serviceAlias(String serviceAlias);

    String serviceAlias();

    void sslContext(SSLContext sslContext);

    void fastConnectionFailover(boolean enabled);

    void onsConfiguration(String onsConfiguration);

    /**
     * Applies the settings to the data source and returns it.
     */
    T configure(T dataSource) throws SQLException;
}
