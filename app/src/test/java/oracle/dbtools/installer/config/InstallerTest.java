/*
 * Runs the command line installer end to end against a database at localhost:1521, one service per
 * test, and checks the effects with JDBC. run calls Main.run with captured streams and keeps
 * standard error in err for assertion messages. params writes a properties file of connection and
 * SYS settings. sql runs one statement as SYS and returns the first column of the first row.
 * install combines these to install into a configuration folder named after the service. Each test
 * uses its own service name, so their schemas never meet.
 */
package oracle.dbtools.installer.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.Main;
import oracle.dbtools.common.version.Version;
import oracle.jdbc.OracleDriver;

class InstallerTest {
    @TempDir
    Path dir;
    String err;

    int run(String... args) {
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        // Standard output is thrown away and only the exit code and standard error are kept. err
        // is overwritten on each call, so read it before the next run.
        int code = Main.run(new PrintStream(new ByteArrayOutputStream(), true), new PrintStream(e, true), args);
        err = e.toString();
        return code;
    }

    String params(String service, String sysPassword) throws IOException {
        // The file name joins the service and the SYS password. A second file for the same service
        // with another password, as in aWrongPrivilegedPasswordIsRefused, therefore does not
        // overwrite the first.
        Path file = dir.resolve(service + sysPassword + ".properties");
        Files.writeString(file, "db.hostname=localhost\ndb.port=1521\ndb.servicename=" + service
            + "\ndb.username=ORDS_PUBLIC_USER\ndb.password=secret\nsys.user=SYS\nsys.password=" + sysPassword + "\nstandalone.mode=false\n");
        return file.toString();
    }

    String sql(String service, String sql) throws SQLException {
        Properties login = new Properties();
        login.setProperty("user", "SYS");
        login.setProperty("password", "syspw");
        try (Connection c = OracleDriver.open("jdbc:oracle:thin:@localhost:1521/" + service, login); Statement s = c.createStatement()) {
            // execute returns true only for a statement with a result set. Updates and DDL yield
            // null here, as does a query with no rows.
            if (s.execute(sql)) {
                ResultSet rs = s.getResultSet();
                return rs.next() ? rs.getString(1) : null;
            }
            return null;
        }
    }

    /** Installs the schema in a new database through install on a new folder. */
    String install(String service) throws IOException {
        String params = params(service, "syspw");
        // The configuration folder is named after the service, so each test gets its own
        // databases/default/pool.xml.
        assertEquals(0, run("--config", dir.resolve(service).toString(), "install", "--silent", "--parameterFile", params), err);
        return params;
    }

    @Test
    void installSetsUpTheFolderAndTheSchemaThenFindsItCurrent() throws Exception {
        String params = install("inst1");
        assertEquals(Version.INSTANCE.getVersion(), sql("inst1", "SELECT VERSION FROM ORDS_METADATA.SCHEMA_VERSION"));
        assertTrue(Files.exists(dir.resolve("inst1/databases/default/pool.xml")));
        // Enabling ORDS_PUBLIC_USER's own schema gives its view USER_ORDS_SCHEMAS a row, whose
        // PATTERN pub is read back below while signed in as that user.
        sql("inst1", "INSERT INTO ORDS_METADATA.ENABLED_SCHEMAS VALUES ('ORDS_PUBLIC_USER', 'pub')");
        Properties login = new Properties();
        login.setProperty("user", "ORDS_PUBLIC_USER");
        login.setProperty("password", "secret");
        try (Connection c = OracleDriver.open("jdbc:oracle:thin:@localhost:1521/inst1", login); Statement s = c.createStatement();
            ResultSet rs = s.executeQuery("select PARSING_SCHEMA, PATTERN from USER_ORDS_SCHEMAS")) {
            assertTrue(rs.next());
            assertEquals("pub", rs.getString("PATTERN"));
        }
        // a second install verifies the schema: installing it again would fail
        assertEquals(0, run("--config", dir.resolve("inst1").toString(), "install", "--silent", "--parameterFile", params), err);
        assertEquals("1", sql("inst1", "SELECT COUNT(*) FROM ORDS_METADATA.SCHEMA_VERSION"));
    }

    @Test
    void schemaUpgradesAnOlderVersion() throws Exception {
        String params = install("inst2");
        // Setting the stored version back to 0.9.0 makes schema see an older install and bring it
        // up to the running version.
        sql("inst2", "UPDATE ORDS_METADATA.SCHEMA_VERSION SET VERSION = '0.9.0'");
        assertEquals(0, run("schema", "--silent", "--parameterFile", params), err);
        assertEquals(Version.INSTANCE.getVersion(), sql("inst2", "SELECT VERSION FROM ORDS_METADATA.SCHEMA_VERSION"));
    }

    @Test
    void schemaResetsThePasswordsToTheParameterFiles() throws Exception {
        Path reset = dir.resolve("reset.properties");
        // The new file starts from the install file, replaces the public password, and adds an
        // owner password with reset.passwords=true. After the run the old public password must be
        // refused.
        Files.writeString(reset, Files.readString(Path.of(install("inst5"))).replace("db.password=secret", "db.password=newpub")
            + "ords.schema.password=newowner\nreset.passwords=true\n");
        assertEquals(0, run("schema", "--silent", "--parameterFile", reset.toString()), err);
        signIn("inst5", "ORDS_PUBLIC_USER", "newpub");
        signIn("inst5", "ORDS_METADATA", "newowner");
        assertThrows(SQLException.class, () -> signIn("inst5", "ORDS_PUBLIC_USER", "secret"));
    }

    void signIn(String service, String user, String password) throws SQLException {
        Properties login = new Properties();
        login.setProperty("user", user);
        login.setProperty("password", password);
        OracleDriver.open("jdbc:oracle:thin:@localhost:1521/" + service, login).close();
    }

    @Test
    void validateFindsADroppedObject() throws Exception {
        String params = install("inst3");
        assertEquals(0, run("validate", "--silent", "--parameterFile", params), err);
        sql("inst3", "DROP TABLE ORDS_METADATA.ENABLED_OBJECTS");
        // An exit code of 1, with the dropped table's name on standard error, reports the missing
        // object.
        assertEquals(1, run("validate", "--silent", "--parameterFile", params));
        assertTrue(err.contains("ENABLED_OBJECTS"), err);
    }

    @Test
    void parametersWithoutAWarComeFromTheNamedFile() throws Exception {
        String params = params("nowar", "syspw");
        // With null as the third argument, the values come only from the named file, and that
        // file's path is recorded under file.parameter.
        Map<String, String> read = InstallParams.getInstallParameters("simple", params, null, true);
        assertEquals("nowar", read.get("db.servicename"));
        assertEquals(params, read.get("file.parameter"));
    }

    @Test
    void aWrongPrivilegedPasswordIsRefused() throws Exception {
        install("inst4");
        assertEquals(1, run("schema", "--silent", "--parameterFile", params("inst4", "wrong")));
        // The expected text is the ERR_PRIV_LOGIN message with an empty last argument, checked
        // with contains so other output around it does not matter.
        assertTrue(err.contains(SetupMessages.format("ERR_PRIV_LOGIN", "SYS", "jdbc:oracle:thin:@localhost:1521/inst4", "")), err);
    }
}
