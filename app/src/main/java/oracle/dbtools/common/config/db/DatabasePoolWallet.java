/*
 * Unpacks a base64-encoded wallet zip from the configuration into a cache folder and points a UCP
 * pool data source at it. `configure` runs only when both `db.wallet.zip` and
 * `db.wallet.zip.service` are set. It first stages the files through `stageWalletFiles`, which
 * skips extraction when the folder's version marker matches. It then looks up the service's JDBC
 * URL in the extracted `tnsnames.ora`, and finally sets user, password and SSL properties that
 * point at the auto-login wallet. The extracted files live in `walletCacheFolder` until `close`
 * deletes it, and `main` exercises the whole path with one query.
 */
package oracle.dbtools.common.config.db;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Security;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.headers.HasHttpEntityVersion;
import oracle.dbtools.common.headers.HttpEntityVersion;
import oracle.dbtools.common.util.ConfigFiles;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.raptor.utils.TCPTNSEntry;
import oracle.dbtools.raptor.utils.TNSHelper;
import oracle.security.pki.OraclePKIProvider;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

public class DatabasePoolWallet implements AutoCloseable {

    private final Log log;
    private final PoolDataSource pds;
    private final IOStreams streams;
    /**
     * Holds the extracted wallet files and the version marker; `configure` creates it and `close`
     * removes it.
     */
    private final Path walletCacheFolder;
    
    /**
     * Resolved inside the cache folder and used as both key store and trust store path.
     */
    private static final String AUTO_LOGIN_WALLET = "cwallet.sso";
    private static final String TNS_NAMES_ORA = "tnsnames.ora";
    
    /**
     * Only stores its arguments; no folder is created until `configure` stages the wallet.
     */
    DatabasePoolWallet(Log log, IOStreams streams, Path walletCacheFolder, PoolDataSource pds) {
    	this.log=log;
    	this.streams=streams;
    	this.walletCacheFolder = walletCacheFolder;
    	this.pds = pds;
    }
    
    @Override
    public void close() {
        // Deletes the entire folder, including extracted secrets and the version marker, so the
        // next instance on this path extracts again.
        Files.delete(walletCacheFolder);
    }
    
    /**
     * Returns this for chaining. If the service has no matching tnsnames entry, the wallet stays
     * extracted but the pool URL and the caller's properties are left unchanged, and only a
     * warning is logged.
     */
    DatabasePoolWallet configure(Configuration conf, Properties connectionProperties) throws IOException, SQLException {
        String base64EncodedWalletZipBytes = conf.get("db.wallet.zip");
        String databaseWalletService = conf.get("db.wallet.zip.service");

        if(base64EncodedWalletZipBytes != null && 
                databaseWalletService!=null) {
            HttpEntityVersion resourceVersion = entityVersion(conf);
            log.finest("Connecting to database using disk based wallet: "+walletCacheFolder+", with service: "+databaseWalletService);
            Path walletPath = stageWalletFiles(base64EncodedWalletZipBytes, resourceVersion);
            // Reads `tnsnames.ora` from the folder staged one line earlier, so this call must
            // follow `stageWalletFiles`.
            String jdbcURL = findURL(walletCacheFolder, databaseWalletService);
            if (jdbcURL == null) {
                log.warning("Could not find a matching JDBC URL for the service named: "+databaseWalletService);
            } else {
                pds.setURL(jdbcURL);            
                // Use database username and password if set
                String user = conf.get("db.username");
                if (user != null) {
                    connectionProperties.setProperty("user",user);
                }
                String password = conf.getPassword("db.password");
                if (password != null) {
                    connectionProperties.setProperty("password", password);
                }
                // TLS settings: server DN matching on, version 1.2, and SSO-type key and trust
                // stores both set to the `cwallet.sso` path.
                connectionProperties.setProperty("oracle.net.ssl_server_dn_match", "true");
                connectionProperties.setProperty("oracle.net.ssl_version", "1.2");
                connectionProperties.setProperty("javax.net.ssl.keyStoreType", "SSO");
                connectionProperties.setProperty("javax.net.ssl.keyStore", walletPath.toString());
                connectionProperties.setProperty("javax.net.ssl.trustStoreType", "SSO");
                connectionProperties.setProperty("javax.net.ssl.trustStore", walletPath.toString());
                // The caller's `Properties` object is mutated in place, so after this call the
                // caller also holds the user and password entries.
                pds.setConnectionProperties(connectionProperties);
            }
        }
        return this;
    }
    
    /**
     * Configurations without a version get `NO_VERSION`, which forces `stageWalletFiles` to
     * re-extract on every call.
     */
    private HttpEntityVersion entityVersion(Configuration conf) {
      if (conf instanceof HasHttpEntityVersion) {
        return ((HasHttpEntityVersion)conf).entityVersion();
      }
      return HttpEntityVersion.NO_VERSION;
    }

    /**
     * Compares with `String.equals`, so matching is exact and case-sensitive: a service `db_high`
     * does not match an entry named `DB_HIGH`. The first match wins, and null means no entry
     * matched.
     */
    private String findURL(Path walletCacheFolder, String service) throws IOException {
        Path tnsNamesOra = walletCacheFolder.resolve(TNS_NAMES_ORA);
        List<TCPTNSEntry> tnsNames = TNSHelper.parseTnsFile(tnsNamesOra.toFile());
        for (TCPTNSEntry tnsName : tnsNames) {
            if (service.equals(tnsName.getName())) {
                return tnsName.getJDBCUrl();
            }
        }
        return null;
    }

    /**
     * Returns the `cwallet.sso` path whether or not extraction ran; it does not check that the
     * file exists.
     */
    private Path stageWalletFiles(String base64EncodedWalletZipBytes, HttpEntityVersion resourceVersion) throws IOException {
      HttpEntityVersion existingVersion = HttpEntityVersion.read(walletCacheFolder);
      // Extraction runs when the configuration has no version, or the version recorded in the
      // folder differs from the configuration's. Otherwise the files already on disk are reused.
      if (HttpEntityVersion.NO_VERSION.matches(resourceVersion) || !existingVersion.matches(resourceVersion)) {
        Files.mkdirs(walletCacheFolder);
        try {
          // The version marker is written before extraction. That is why any IOException, or text
          // that is not base64, deletes the folder: a half-written folder with a matching marker
          // would otherwise be reused.
          resourceVersion.write(walletCacheFolder);
          byte[] decoded = Base64.getDecoder().decode( base64EncodedWalletZipBytes );
          ByteArrayInputStream bytes = new ByteArrayInputStream(decoded);
          try (ZipInputStream zip = new ZipInputStream(bytes)) {
              for (ZipEntry entry = zip.getNextEntry(); entry!=null; entry = zip.getNextEntry()) {
                  // Example: folder `cache` and entry `../x` give `cache/../x`, which normalizes
                  // to `x`. That path does not start with `cache`, so it is rejected, and the
                  // rejection is an IOException that deletes the folder.
                  Path path = walletCacheFolder.resolve(entry.getName()).normalize();
                  if (!path.startsWith(walletCacheFolder.normalize())) {
                      throw new AccessDeniedException(entry.getName());
                  }
                  if (entry.isDirectory()) {
                      Files.mkdirs(path);
                      log.finest("Created wallet folder"+path);
                  } else {
                      // `ZipInputStream` yields only the current entry's bytes, so the copy writes
                      // just this entry to its file.
                      try (OutputStream out = Files.outputStream(path)) {
                          streams.copy(zip, out);
                          log.finest("Wrote wallet file"+path);
                      }
                  }
                  zip.closeEntry();
              }
          }
        } catch (IOException | IllegalArgumentException ioException) {
          Files.delete(walletCacheFolder);
          throw ioException;
        }
      }
      return walletCacheFolder.resolve(AUTO_LOGIN_WALLET);
    }
    
    /**
     * Expects `args[0]` to be a properties file. It registers the Oracle PKI security provider
     * before any wallet is read and wipes `target/wallet-cache-folder` first. A `select 1 from
     * dual` round trip then proves the connection, and try-with-resources deletes the folder
     * afterwards.
     */
    public static void main(String...args) throws Exception {
        Security.addProvider(new OraclePKIProvider());
        
        Path confFile = Paths.get(args[0]);
        Path walletCacheFolder = Paths.get("target", "wallet-cache-folder");
        
        Files.delete(walletCacheFolder);
        Files.mkdirs(walletCacheFolder);
        
        SortedProperties props = new SortedProperties();
        ConfigFiles.load(props, confFile);
        ConfigurationMap conf = ConfigurationMap.from(props);

        Log log = FallbackLog.log();
        IOStreams streams = IOStreamsProvider.getInstance();
        PoolDataSource pds = PoolDataSourceFactory.getPoolDataSource();
        ConnectionFactoryType.DEFAULT.configure(pds, conf);
        try (DatabasePoolWallet wallet = new DatabasePoolWallet(log, streams, walletCacheFolder, pds)) {
            Properties connectionProperties = new Properties();
            wallet.configure(conf, connectionProperties);
            try(Connection conn = pds.getConnection();
                PreparedStatement ps = conn.prepareStatement("select 1 from dual");
                ResultSet rs = ps.executeQuery();) {
                rs.next();
                rs.getInt(1);
            }
        }
    }
}
