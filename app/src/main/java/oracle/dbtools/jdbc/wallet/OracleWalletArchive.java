/*
 * Keeps what one pass over a wallet zip picked out: the parsed tnsnames.ora, the loaded
 * dbtools.properties and the bytes of the keystore files. configure turns the alias from those
 * properties into a connect URL on a DataSourceBuilder. modify yields a copy with other TNSNames
 * that shares the same properties and wallet objects.
 */
package oracle.dbtools.jdbc.wallet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.dbtools.jdbc.DataSourceBuilder;

/**
 * A wallet zip: its tnsnames.ora, the dbtools.properties naming the service alias to use, and
 * the wallet files holding its secrets (cwallet.sso, ewallet.p12, *.jks).
 */
public final class OracleWalletArchive {

    private final TNSNames tnsNames;
    private final DatabaseToolsProperties properties;
    private final AutoLoginWallet wallet;

    private OracleWalletArchive(final TNSNames tnsNames, final DatabaseToolsProperties properties,
            final AutoLoginWallet wallet) {
        this.tnsNames = tnsNames;
        this.properties = properties;
        this.wallet = wallet;
    }

    public static OracleWalletArchive read(final InputStream zip) throws IOException {
        TNSNames tnsNames = TNSNames.empty();
        final DatabaseToolsProperties properties = new DatabaseToolsProperties();
        final AutoLoginWallet wallet = new AutoLoginWallet();
        // Closing the ZipInputStream also closes the stream passed in.
        try (ZipInputStream in = new ZipInputStream(zip)) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // Only the part after the last slash counts, so "wallet/tnsnames.ora" matches. A
                // later entry of the same name replaces the earlier tnsnames or wallet file, and
                // loads its properties over the earlier ones.
                final String name = entry.getName().substring(entry.getName().lastIndexOf('/') + 1);
                final byte[] content = in.readAllBytes();
                // tnsnames.ora is matched ignoring case and dbtools.properties must match exactly.
                // The (?i) flag makes all three wallet patterns ignore case, so Truststore.JKS is
                // kept.
                if (name.equalsIgnoreCase("tnsnames.ora")) {
                    tnsNames = TNSNames.read(new ByteArrayInputStream(content));
                } else if (name.equals("dbtools.properties")) {
                    properties.load(new ByteArrayInputStream(content));
                } else if (name.matches("(?i)cwallet\\.sso|ewallet\\.p12|.*\\.jks")) {
                    wallet.secrets.put(name, content);
                }
            }
        }
        return new OracleWalletArchive(tnsNames, properties, wallet);
    }

    public AutoLoginWallet getAutoLoginWallet() {
        return wallet;
    }

    public DatabaseToolsProperties getDatabaseToolsProperties() {
        return properties;
    }

    public TNSNames getTNSNames() {
        return tnsNames;
    }

    /**
     * Sets the service alias, when the builder has none, and the URL of its tnsnames.ora entry.
     * The wallet's keystores are not opened: the driver stand-in connects in process, without TLS.
     */
    public void configure(final DataSourceBuilder<?> builder) {
        // An alias already on the builder wins over the one in dbtools.properties, which may
        // itself be null.
        if (builder.serviceAlias() == null) {
            builder.serviceAlias(properties.serviceAlias());
        }
        final String alias = builder.serviceAlias();
        // With no alias, or an alias missing from tnsnames.ora, the builder's URL is left as it
        // was.
        final TNSEntry entry = alias == null ? null : tnsNames.getTNSEntry(alias);
        if (entry != null) {
            builder.url("jdbc:oracle:thin:@" + entry.getConnectionDescriptor());
        }
    }

    public Builder modify() {
        return new Builder(this);
    }

    /**
     * build keeps the original properties and wallet by reference, so changes made through either
     * archive show in both.
     */
    public static final class Builder {
        private final OracleWalletArchive archive;
        private TNSNames tnsNames;

        private Builder(final OracleWalletArchive archive) {
            this.archive = archive;
            this.tnsNames = archive.tnsNames;
        }

        public Builder tnsNames(final TNSNames tnsNames) {
            this.tnsNames = tnsNames;
            return this;
        }

        public OracleWalletArchive build() {
            return new OracleWalletArchive(tnsNames, archive.properties, archive.wallet);
        }
    }

    /**
     * The wallet files of the archive, by name.
     */
    public static final class AutoLoginWallet {
        /**
         * A TreeMap, so files come back sorted by name; secrets() hands out this map itself.
         */
        private final Map<String, byte[]> secrets = new TreeMap<>();

        public Map<String, byte[]> secrets() {
            return secrets;
        }
    }

    /**
     * The archive's dbtools.properties.
     */
    public static final class DatabaseToolsProperties extends Properties {
        public String serviceAlias() {
            // Null when the file had no serviceAlias key or the archive had no dbtools.properties.
            return getProperty("serviceAlias");
        }

        private static final long serialVersionUID = 1L;
    }
}
