/*
 * Keeps the settings a caller gives in fields, and each setter overwrites the previous value
 * except for connection properties, which accumulate. configure(T) hands all of them at once to
 * the subclass's configure, turning the password into a String. Unset settings reach the subclass
 * as null, and nothing is checked here. createDataSource is the subclass's way to make a data
 * source of its kind.
 */
package oracle.dbtools.jdbc;

import java.sql.SQLException;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.sql.DataSource;

import oracle.dbtools.common.util.SortedProperties;

/**
 * Holds the settings; subclasses apply them to their kind of data source.
 */
public abstract class DataSourceBuilderBase<T extends DataSource> implements DataSourceBuilder<T> {
    private String url;
    private String user;
    /**
     * The caller's array is kept, not copied, so a change to it shows in the next configure.
     */
    private char[] password;
    /**
     * Final and sorted, so each connectionProperties call merges into the same set instead of
     * replacing it.
     */
    private final Properties properties = new SortedProperties();
    private String serviceAlias;
    private SSLContext sslContext;
    /**
     * Boxed so that null can mean "never set", which the subclass can tell apart from false.
     */
    private Boolean fastConnectionFailover;
    private String onsConfiguration;

    @Override
    public void url(String url) {
        this.url = url;
    }

    @Override
    public void credentials(String user, char[] password) {
        this.user = user;
        this.password = password;
    }

    @Override
    public void connectionProperties(Properties properties) {
        this.properties.putAll(properties);
    }

    @Override
    public void serviceAlias(String serviceAlias) {
        this.serviceAlias = serviceAlias;
    }

    @Override
    public String serviceAlias() {
        return serviceAlias;
    }

    @Override
    public void sslContext(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    @Override
    public void fastConnectionFailover(boolean enabled) {
        this.fastConnectionFailover = enabled;
    }

    @Override
    public void onsConfiguration(String onsConfiguration) {
        this.onsConfiguration = onsConfiguration;
    }

    @Override
    public T configure(T dataSource) throws SQLException {
        // A new String is made from the password on each call, while a null password stays null.
        configure(dataSource, url, user, password == null ? null : new String(password), properties, sslContext,
                fastConnectionFailover, onsConfiguration);
        return dataSource;
    }

    protected abstract void configure(T dataSource, String url, String user, String password, Properties connectionProperties,
            SSLContext sslContext, Boolean fastConnectionFailover, String onsConfiguration) throws SQLException;

    /**
     * Gives a new data source of the subclass's kind, which configure can then fill.
     */
    protected abstract T createDataSource() throws SQLException;
}
