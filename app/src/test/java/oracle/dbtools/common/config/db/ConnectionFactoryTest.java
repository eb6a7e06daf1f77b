/*
 * Tests how configuration maps become database connections. It checks how the factory type is
 * chosen from the settings and how an in-memory H2 database is reached by driver name and URL, or
 * by builder-made factories that carry only their own credentials. It also checks equality of pool
 * configurations, sign-in through host, port and service settings, and staging of a base64 wallet
 * zip whose tnsnames.ora supplies the URL. Settings come from conf, and values are read back
 * through query, which closes the connection it is handed.
 */
package oracle.dbtools.common.config.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.ucp.jdbc.PoolDataSourceFactory;

class ConnectionFactoryTest {
    /**
     * Arguments alternate key and value; an odd count fails with ArrayIndexOutOfBoundsException,
     * because the last key reads pairs[i + 1], e.g. conf("a", "1", "b") reads pairs[3].
     */
    static ConfigurationMap conf(String... pairs) {
        ConfigurationMap.Builder b = ConfigurationMap.empty().modify();
        for (int i = 0; i < pairs.length; i += 2) {
            b.add(pairs[i], pairs[i + 1]);
        }
        return b.build();
    }

    static String query(Connection c, String sql) throws SQLException {
        // Listing c in the resources closes the caller's connection too, so each call must be
        // given a fresh connection that is not used again.
        try (c; ResultSet rs = c.createStatement().executeQuery(sql)) {
            // The result of next is not checked, so the query must return at least one row; only
            // column 1 of the first row is read.
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    void factoryTypeFollowsMonikerThenURLThenDriver() {
        // In order: an explicit jdbc.connectionFactory wins over the driver name. An Oracle thin
        // URL gives DEFAULT even with a driver set, and its leading space does not stop it being
        // recognised. A non-Oracle URL with a driver gives CUSTOM. With no URL, db.connectionType
        // decides: customurl gives CUSTOM and basic gives DEFAULT.
        assertEquals(ConnectionFactoryType.EMULATOR, ConnectionFactoryType.connectionFactoryType(conf("jdbc.connectionFactory", "emulator", "jdbc.driverName", "x")));
        assertEquals(ConnectionFactoryType.DEFAULT, ConnectionFactoryType.connectionFactoryType(conf("db.customURL", " jdbc:oracle:thin:@h:1/s", "jdbc.driverName", "x")));
        assertEquals(ConnectionFactoryType.CUSTOM, ConnectionFactoryType.connectionFactoryType(conf("db.customURL", "jdbc:h2:mem:a", "jdbc.driverName", "org.h2.Driver")));
        assertEquals(ConnectionFactoryType.CUSTOM, ConnectionFactoryType.connectionFactoryType(conf("db.connectionType", "customurl")));
        assertEquals(ConnectionFactoryType.DEFAULT, ConnectionFactoryType.connectionFactoryType(conf("db.connectionType", "basic")));
    }

    @Test
    void plainJdbcDatabaseIsReachedByDriverNameAndCustomURL() throws Exception {
        // The password is given as "@" followed by the output of Passwords.goingOut; H2 reports
        // the unquoted user sa in upper case, hence SA.
        ConnectionFactory f = ConnectionFactory.from(conf("jdbc.driverName", "org.h2.Driver", "db.customURL", "jdbc:h2:mem:plain",
            "db.username", "sa", "db.password", "@" + oracle.dbtools.common.util.Passwords.goingOut("pw")));
        assertEquals("SA", query(f.getConnection(), "select current_user"));
    }

    @Test
    void aFactoryWithoutCredentialsUsesTheDataSourcesOrDriversOwn() throws Exception {
        // The data-source factory gets its user from these builder properties and the driver
        // factory from USER in its URL; the builder gives neither a user, so user() stays null
        // while both still sign in as SA.
        Properties own = new Properties();
        own.setProperty("user", "sa");
        ConnectionFactory source = ConnectionFactory.builder().factoryType(JdbcDataSource.class).url("jdbc:h2:mem:nocredentials").properties(own).build();
        ConnectionFactory driver = ConnectionFactory.builder().factoryType(org.h2.Driver.class).url("jdbc:h2:mem:nocredentials;USER=sa").build();
        for (ConnectionFactory f : List.of(source, driver)) {
            assertEquals("SA", query(f.getConnection(), "select current_user"));
            assertNull(f.user());
        }
    }

    @Test
    void poolConfigurationsWithEqualSettingsAreEqual() {
        // The created timestamp plays no part in equality: a new instant keeps the configurations
        // equal, while a different conf makes them differ.
        DatabasePoolConfiguration pool = new DatabasePoolConfiguration(DataSourceIdentifier.builder("sales").build(), Instant.EPOCH,
            conf("db.username", "hr"));
        assertEquals(pool, pool);
        assertEquals(pool, pool.modify().created(Instant.now()).build());
        assertNotEquals(pool, pool.modify().conf(conf("db.username", "scott")).build());
    }

    @Test
    void oracleSettingsReachTheDatabaseStandIn() throws Exception {
        ConnectionFactory f = ConnectionFactory.from(conf("db.hostname", "localhost", "db.port", "1521", "db.servicename", "cfdb",
            "db.username", "admin", "db.password", "pw"));
        assertEquals("ADMIN", query(f.getConnection(), "select sys_context('USERENV','CURRENT_USER') from dual"));
        // This factory leaves out the port and gives a wrong password; the attempt must fail with
        // vendor error code 1017.
        ConnectionFactory wrong = ConnectionFactory.from(conf("db.hostname", "localhost", "db.servicename", "cfdb",
            "db.username", "admin", "db.password", "bad"));
        assertEquals(1017, assertThrows(SQLException.class, wrong::getConnection).getErrorCode());
    }

    @Test
    void walletMainConnectsThroughTheWalletsTnsNames(@TempDir Path dir) throws Exception {
        // Builds in memory a zip with one tnsnames.ora entry defining alias walletdb_high, then
        // base64-encodes it in the form db.wallet.zip holds.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("tnsnames.ora"));
            out.write("# wallet\nwalletdb_high = (DESCRIPTION =\n (ADDRESS=(PROTOCOL=TCPS)(HOST=localhost)(PORT=1522))\n (CONNECT_DATA=(SERVICE_NAME=walletdb)))\n"
                .getBytes(StandardCharsets.UTF_8));
        }
        String wallet = Base64.getEncoder().encodeToString(zip.toByteArray());
        Path file = dir.resolve("wallet.properties");
        // The settings end with the service key left open, so each run appends its own alias
        // spelling.
        String settings = "db.wallet.zip=" + wallet + "\ndb.username=admin\ndb.password=pw\ndb.wallet.zip.service=";
        Files.writeString(file, settings + "walletdb_high");
        // main reads the properties file at the given path; the alias spelled exactly as in
        // tnsnames.ora connects without error.
        DatabasePoolWallet.main(file.toString());
        // the alias is matched as the file spells it: another spelling leaves the pool without a URL
        Files.writeString(file, settings + "WALLETDB_HIGH");
        assertEquals("Invalid Oracle URL: null", assertThrows(SQLException.class, () -> DatabasePoolWallet.main(file.toString())).getMessage());
        // text that is not base64 leaves no staged folder behind
        DatabasePoolWallet staged = new DatabasePoolWallet(FallbackLog.log(), IOStreamsProvider.getInstance(), dir.resolve("cache"),
            PoolDataSourceFactory.getPoolDataSource());
        assertThrows(IllegalArgumentException.class, () -> staged.configure(conf("db.wallet.zip", "not base64!", "db.wallet.zip.service", "x"), new Properties()));
        assertFalse(Files.exists(dir.resolve("cache")));
    }
}
