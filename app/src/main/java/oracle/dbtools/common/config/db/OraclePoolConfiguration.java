/*
 * Turns a URL, optional credentials and a property set into a configured `DataSourceBuilder`, then
 * applies it to either a UCP pool or a plain `OracleDataSource`. Wallet handling runs only when a
 * base64 wallet zip is supplied. The archive is decoded, validated, has its alias's `retry_count`
 * rewritten from `jdbc.RetryCount`, and then configures the builder, after which a service alias
 * is mandatory. Program name, autoCommit and connect-timeout defaults are added only for keys the
 * caller left out.
 */
package oracle.dbtools.common.config.db;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Objects;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.sql.DataSource;

import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.jdbc.DataSourceBuilder;
import oracle.dbtools.jdbc.DataSourceBuilderBase;
import oracle.dbtools.jdbc.OracleDataSources;
import oracle.dbtools.jdbc.wallet.OracleWalletArchive;
import oracle.dbtools.jdbc.wallet.TNSEntry;
import oracle.dbtools.jdbc.wallet.TNSNames;
import oracle.dbtools.ucp.PoolDataSources;
import oracle.jdbc.pool.OracleDataSource;
import oracle.ucp.jdbc.PoolDataSource;

public class OraclePoolConfiguration {
    private final ServiceCredentials credentials;
    private final Properties properties;
    private final String url;
 
    protected static final String CONNECT_TIMEOUT = "oracle.net.CONNECT_TIMEOUT";
    protected static final String DEFAULT_CONNECT_TIMEOUT = "1500";
    protected static final String TNS_NAMES_ORA = "tnsnames.ora";

    /**
     * Matches `(retry_count=N)` with optional whitespace around each token, lowercase only; for
     * example `( retry_count = 20 )` matches.
     */
    private static final String RETRY_COUNT_REGEX = "\\((\\s)*retry_count(\\s)*=(\\s)*(\\d)+(\\s)*\\)";
  
    /**
     * `properties` must be non-null and is kept by reference. `url` and `credentials` may be null,
     * in which case they are skipped when configuring.
     */
    OraclePoolConfiguration(String url, ServiceCredentials credentials, Properties properties) {
        Objects.requireNonNull(properties);
        this.url = url;
        this.credentials = credentials;
        this.properties = properties; // use given properties as-is.
    }
   
    public <T extends DataSource> DataSourceBuilder<T> configure(DataSourceBuilder<T> dataSource) throws SQLException {
        try {
            // Works on a copy so the removals below never touch the stored properties.
            Properties properties = new SortedProperties(this.properties);
            String serviceAlias = properties.getProperty("db.wallet.zip.service");
            // May be null here; the archive can still supply an alias, which is checked further
            // down.
            dataSource.serviceAlias(serviceAlias);
            
            String base64EncodedWalletZipBytes = properties.getProperty("db.wallet.zip");

            // we don't want to see these show up as connection properties
            properties.remove("db.wallet.zip");
            properties.remove("db.wallet.zip.service");
            
            // Every remaining key goes in as a connection property, including `jdbc.*` settings
            // such as `jdbc.RetryCount`.
            dataSource.connectionProperties(properties);

            if(url!=null) {
                dataSource.url(url);
            }
            
            if (base64EncodedWalletZipBytes != null) {
                OracleWalletArchive originalArchive = read(base64EncodedWalletZipBytes);
                // Validation runs on the unmodified archive, before the retry-count rewrite.
                validate(originalArchive);
                
                OracleWalletArchive archive = this.modifyExistingConnectionDescriptorParameter(originalArchive);
                archive.configure(dataSource);
                
                // Thrown when neither `db.wallet.zip.service` nor the archive supplied an alias.
                if(dataSource.serviceAlias()==null) {
                    throw new ServiceAliasMissingException();
                }
            }
            if (credentials != null) {
                credentials.configure(dataSource);
            }
              
            // `parseBoolean` treats anything other than `true` (any case) as false, so ONS stays
            // off unless explicitly enabled.
            dataSource.fastConnectionFailover(Boolean.parseBoolean(properties.getProperty("jdbc.enableONS", "false")));
            dataSource.onsConfiguration(properties.getProperty("jdbc.ONSConfig"));
            
            // The defaults go in a second `connectionProperties` call, one key at a time and only
            // for keys missing from the caller's properties.
            Properties defaultedProperties = new SortedProperties();
            if (properties.getProperty("v$session.program")==null) {
                defaultedProperties.setProperty("v$session.program", Version.INSTANCE.getProductName());
            } 
            if (properties.getProperty("autoCommit")==null) {
                defaultedProperties.setProperty("autoCommit", "false");
            } 
            if (!properties.containsKey(CONNECT_TIMEOUT)) {
                defaultedProperties.setProperty(CONNECT_TIMEOUT, DEFAULT_CONNECT_TIMEOUT);
            }
            
            dataSource.connectionProperties(defaultedProperties);
            
            return dataSource;
        }
        catch (IOException e) {            
            throw new SQLException(e);
        }
    }
    
    /**
     * Example: with `jdbc.RetryCount=3`, `...(retry_count=20)...` becomes `...(retry_count=3)...`,
     * and an unset property gives `0`. Every match in the descriptor is replaced, and a descriptor
     * without `retry_count` comes out unchanged. A non-integer value throws NumberFormatException.
     * The alias comes from the archive's own properties, not from `db.wallet.zip.service`.
     */
    private OracleWalletArchive modifyExistingConnectionDescriptorParameter(OracleWalletArchive originalArchive) {
        if (!this.modifiable(originalArchive)) {
          return originalArchive;
        }
        
        String retryCountString = properties.getProperty("jdbc.RetryCount", "0");
        int retryCount = Integer.parseInt(retryCountString);
        TNSNames.Builder tnsNamesBuilder = originalArchive.getTNSNames().modify();
        String serviceAlias = originalArchive.getDatabaseToolsProperties().serviceAlias();
        TNSEntry tnsEntry = originalArchive.getTNSNames().getTNSEntry(serviceAlias);
        String originalConnectionDescriptor = tnsEntry.getConnectionDescriptor();
        String newConnectionDescriptor = originalConnectionDescriptor.replaceAll(RETRY_COUNT_REGEX, "(retry_count=" + retryCount + ")");
        TNSEntry newTNSEntry = new TNSEntry(newConnectionDescriptor, tnsEntry.getHttpsProxy());
        tnsNamesBuilder.set(serviceAlias, newTNSEntry);
        TNSNames configuredTNSNames = tnsNamesBuilder.build();        
        
        return originalArchive.modify().tnsNames(configuredTNSNames).build();
    }
    
    /**
     * Guards every lookup `modifyExistingConnectionDescriptorParameter` makes, so a missing or
     * empty piece leaves the archive unmodified instead of failing.
     */
    private boolean modifiable(OracleWalletArchive originalArchive) {
      if (originalArchive==null ||
          originalArchive.getTNSNames()==null ||
          originalArchive.getTNSNames().isEmpty() ||
          originalArchive.getDatabaseToolsProperties()==null ||
          originalArchive.getDatabaseToolsProperties().isEmpty() ||
          originalArchive.getDatabaseToolsProperties().serviceAlias()==null ||
          originalArchive.getDatabaseToolsProperties().serviceAlias().isEmpty() ||
          originalArchive.getTNSNames().getTNSEntry(originalArchive.getDatabaseToolsProperties().serviceAlias())==null ||
          originalArchive.getTNSNames().getTNSEntry(originalArchive.getDatabaseToolsProperties().serviceAlias()).getConnectionDescriptor()==null ||
          originalArchive.getTNSNames().getTNSEntry(originalArchive.getDatabaseToolsProperties().serviceAlias()).getConnectionDescriptor().isEmpty()
      ) {
        return false;
      }
      return true;
    }
    
    /**
     * Each call builds a fresh pool builder, so nothing is shared between calls.
     */
    public PoolDataSource configure(PoolDataSource pds) throws SQLException {
        PoolDataSources.Builder pdsBuilder = PoolDataSources.instance().builder();    
        return configure(pdsBuilder).configure(pds);
    }
    
    OracleDataSource configure(OracleDataSource ods) throws SQLException {
        OracleDataSources.Builder odsBuilder = OracleDataSources.instance().builder();    
        return configure(odsBuilder).configure(ods);
    }
            
    /**
     * Used only to capture the `SSLContext` that `archive.configure` passes in; it cannot create a
     * data source.
     */
    private static final class ValidatingDataSourceBuilder extends DataSourceBuilderBase<OracleDataSource> {
        
        SSLContext sslContext;
        
        @Override
        protected void configure(OracleDataSource ds, String url, String user, String password, Properties connectionProperties, SSLContext sslContext, Boolean fastConnectionFailover, String onsConfiguration)
                throws SQLException {
            this.sslContext = sslContext;
        }

        @Override
        protected OracleDataSource createDataSource() throws SQLException {
            throw new UnsupportedOperationException();
        }
    }
        
    /**
     * Accepts as soon as any one of secrets, tools properties or TNS names is non-empty; only a
     * fully empty archive goes on to the SSL check.
     */
    private void validate(OracleWalletArchive archive) throws SQLException, IOException {
        if(!archive.getAutoLoginWallet().secrets().isEmpty()) {
            return;
        }
        if (!archive.getDatabaseToolsProperties().isEmpty()) {
            return;
        }
        if (!archive.getTNSNames().isEmpty()) {
            return;
        }
        // An archive without secrets, properties or TNS entries is only
        // accepted if configuring it still yields an SSL context.
        ValidatingDataSourceBuilder b = new ValidatingDataSourceBuilder();
        archive.configure(b);
        if(b.sslContext==null) {
            throw InvalidWalletArchiveException.invalid();
        }
    }
    
    /**
     * Text that is not base64 raises IllegalArgumentException, which is rethrown as IOException
     * and becomes a SQLException in `configure`.
     */
    private static OracleWalletArchive read(String base64EncodedWalletZipBytes) throws IOException {
        try {
            byte[] decoded = Base64.getDecoder().decode( base64EncodedWalletZipBytes );
            return OracleWalletArchive.read(IOStreamsProvider.getInstance().asInputStream(decoded));
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    

        
    
}
