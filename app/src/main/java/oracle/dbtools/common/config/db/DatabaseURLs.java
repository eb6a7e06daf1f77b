package oracle.dbtools.common.config.db;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;

import oracle.dbtools.jdbc.wallet.OracleWalletArchive;
import oracle.dbtools.jdbc.wallet.TNSEntry;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Builds the JDBC URL of a pool from its connection settings.
 */
public class DatabaseURLs {

    /**
     * The URL for db.connectionType: "customurl" gives db.customURL, "tns" the alias
     * db.tnsAliasName of the tnsnames.ora in db.tnsDirectory, and "basic" (the default when
     * neither a custom URL nor an alias is set) db.hostname, db.port (1521) and db.servicename,
     * or db.sid, or when those give none the entry db.wallet.zip.service of the tnsnames.ora in
     * the wallet db.wallet.zip, whatever host is inherited. Null when the settings it needs are missing.
     */
    public String getURL(final Configuration conf) {
        final String customURL = conf.get(DatabaseConstants.DB_CUSTOMURL);
        final String alias = conf.get(DatabaseConstants.DB_TNSALIASNAME);
        final String type = conf.get(DatabaseConstants.DB_CONNECTION_TYPE, customURL != null ?
                DatabaseConstants.CONN_TYPE_CUSTOMURL : alias != null ? DatabaseConstants.CONN_TYPE_TNS :
                DatabaseConstants.CONN_TYPE_BASIC);
        if (DatabaseConstants.CONN_TYPE_CUSTOMURL.equals(type)) {
            return customURL == null ? null : customURL.trim();
        }
        if (DatabaseConstants.CONN_TYPE_TNS.equals(type)) {
            final String folder = conf.get(DatabaseConstants.DB_TNSDIRECTORY);
            return alias == null ? null : ORACLE_THIN + alias + (folder == null ? "" : "?TNS_ADMIN=" + folder);
        }
        final String host = conf.get(DatabaseConstants.DB_HOST);
        final String service = conf.get(DatabaseConstants.DB_SERVICENAME);
        final String sid = conf.get(DatabaseConstants.DB_SID);
        final String wallet = conf.get(DatabaseConstants.DB_WALLET_ZIP);
        final String walletService = conf.get(DatabaseConstants.DB_WALLET_ZIP_SERVICE);
        if (host == null || service == null && sid == null) {
            return wallet != null && walletService != null ? walletURL(wallet, walletService) : null;
        }
        final String port = conf.get(DatabaseConstants.DB_PORT, "1521");
        return ORACLE_THIN + host + ":" + port + (service != null ? "/" + service : ":" + sid);
    }

    /**
     * The URL of the service's entry in the tnsnames.ora of the base64 wallet zip, as the pool
     * connects to it; null when there is none.
     */
    private static String walletURL(final String wallet, final String service) {
        try {
            final TNSEntry entry = OracleWalletArchive.read(new ByteArrayInputStream(Base64.getDecoder().decode(wallet)))
                    .getTNSNames().getTNSEntry(service);
            return entry == null ? null : ORACLE_THIN + entry.getConnectionDescriptor();
        } catch (final IOException e) {
            return null;
        }
    }

    private static final String ORACLE_THIN = "jdbc:oracle:thin:@";
}
