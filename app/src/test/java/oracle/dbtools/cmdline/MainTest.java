/*
 * Drives the command-line program Main in two ways. run calls Main.run in this process with
 * captured streams. console starts a separate JVM so that prompts read real standard input. Tests
 * cover silent install from a parameter file, migration of two older configuration layouts, saving
 * a prompted answer, empty prompt answers, and help. Each test gets its own temporary dir, and out
 * and err hold the output of the last run or console call.
 */
package oracle.dbtools.cmdline;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.util.Console;
import oracle.dbtools.conf.ConfigurationMap;

class MainTest {
    @TempDir
    Path dir;
    String out;
    String err;

    /**
     * Returns Main's exit code. out and err are replaced on every call, so checks must follow the
     * run they belong to.
     */
    int run(String... args) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        int code = Main.run(new PrintStream(o, true), new PrintStream(e, true), args);
        out = o.toString();
        err = e.toString();
        return code;
    }

    /**
     * Writes a full parameter set, with standalone.mode set to the given text, to the same file
     * each time, and returns its path.
     */
    String params(String standaloneMode) throws IOException {
        Path file = dir.resolve("params.properties");
        Files.writeString(file, "db.hostname=dbhost\ndb.port=1521\ndb.servicename=freepdb1\ndb.username=ORDS_PUBLIC_USER\ndb.password=secret\nsys.user=SYS\nsys.password=syspw\nstandalone.mode="
            + standaloneMode + "\n");
        return file.toString();
    }

    /**
     * Runs the program with a console on standard input, as a user has it: a new program.
     */
    int console(String input, String... args) throws Exception {
        // The system property makes Console use the standard streams, and error output is merged
        // into the output. Standard input is closed once written, so a prompt reading past the
        // given lines gets end of input instead of waiting.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Doracle.dbtools.common.util.Console.USE_STANDARD=true", "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(List.of(args));
        Process program = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (OutputStream in = program.getOutputStream()) {
            in.write(input.getBytes());
        }
        // Output is read to the end before waitFor, so a full pipe cannot hold up the child
        // process.
        out = new String(program.getInputStream().readAllBytes());
        return program.waitFor();
    }

    ConfigurationMap read(Path conf, String file) throws IOException {
        return ConfigurationMap.read(conf.resolve(file));
    }

    @Test
    void silentInstallSetsUpANewFolder() throws IOException {
        Path conf = dir.resolve("conf");
        assertEquals(0, run("--config", conf.toString(), "install", "--silent", "--parameterFile", params("false")), err);
        ConfigurationMap pool = read(conf, "databases/default/pool.xml");
        assertEquals("dbhost", pool.get("db.hostname"));
        assertEquals("freepdb1", pool.get("db.servicename"));
        assertEquals("secret", pool.getPassword("db.password"));
        // The stored password does not contain the plain text, yet getPassword returns the
        // original.
        assertFalse(pool.get("db.password").contains("secret"));
        assertTrue(Files.exists(conf.resolve("global/settings.xml")));
    }

    @Test
    void standaloneModeIsTrueOrFalse() throws IOException {
        // Only true or false are accepted: TRUE gives exit code 1 and the invalid-value message
        // naming the key and the value.
        assertEquals(1, run("--config", dir.resolve("conf").toString(), "install", "--silent", "--parameterFile", params("TRUE")));
        assertTrue(err.contains(CommandMessages.format(CommandMessages.ERR_PARAM_INVALID_VALUE, "standalone.mode", "TRUE")), err);
    }

    @Test
    void aNamedParameterFileMustExist() {
        assertEquals(1, run("--config", dir.resolve("conf").toString(), "install", "--silent", "--parameterFile", dir.resolve("none").toString()));
        assertTrue(err.contains(CommandMessages.getString(CommandMessages.ERR_FILE_NOT_FOUND)), err);
    }

    /**
     * No command is named, yet the timing line shows that install ran. It moves host and password
     * from apex-config.xml into the default pool, and other settings into global settings.
     */
    @Test
    void aFolderWithApexConfigIsMigrated() throws IOException {
        Path conf = dir.resolve("conf");
        ConfigurationMap.empty().modify().add("db.hostname", "old").add("db.password", "secret").add("misc.pagination.maxRows", "50").build()
            .write(conf.resolve("apex-config.xml"));
        assertEquals(0, run("--timing", "--config", conf.toString(), "--silent", "--parameterFile", params("false")), err);
        assertEquals("old", read(conf, "databases/default/pool.xml").get("db.hostname"));
        assertEquals("secret", read(conf, "databases/default/pool.xml").getPassword("db.password"));
        assertEquals("50", read(conf, "global/settings.xml").get("misc.pagination.maxRows"));
        assertTrue(err.contains("[TE] install"), err);
    }

    /**
     * defaults.xml becomes global settings and is removed afterwards. Each file under conf/conf
     * becomes a pool named after the file, so sales.xml becomes databases/sales.
     */
    @Test
    void theVersion2LayoutIsMigrated() throws IOException {
        Path conf = dir.resolve("conf");
        ConfigurationMap.empty().modify().add("jdbc.MaxLimit", "20").build().write(conf.resolve("defaults.xml"));
        ConfigurationMap.empty().modify().add("db.username", "hr").add("db.password", "secret").build().write(conf.resolve("conf/sales.xml"));
        assertEquals(0, run("--config", conf.toString(), "install", "--silent", "--parameterFile", params("false")), err);
        assertEquals("20", read(conf, "global/settings.xml").get("jdbc.MaxLimit"));
        assertEquals("secret", read(conf, "databases/sales/pool.xml").getPassword("db.password"));
        assertFalse(Files.exists(conf.resolve("defaults.xml")));
    }

    /**
     * The file lacks sys.user, so install prompts for it and the console answers SYS. With
     * --saveParameters that answer is written into the file beside the keys it already held.
     */
    @Test
    void saveParametersAddsAPromptedAnswerToTheFileKeys() throws Exception {
        Path file = dir.resolve("params.properties");
        Files.writeString(file, "db.hostname=localhost\ndb.port=1521\ndb.servicename=save1\ndb.username=ORDS_PUBLIC_USER\ndb.password=secret\n"
            + "sys.password=syspw\nstandalone.mode=false\n");
        assertEquals(0, console("SYS\n", "--config", dir.resolve("conf").toString(), "install", "--saveParameters", "--parameterFile", file.toString()), out);
        Properties saved = new Properties();
        try (Reader in = Files.newBufferedReader(file)) {
            saved.load(in);
        }
        assertEquals("SYS", saved.getProperty("sys.user"));
        assertEquals("false", saved.getProperty("standalone.mode"));
        assertEquals("syspw", saved.getProperty("sys.password"));
    }

    @Test
    void anEmptyAnswerTakesTheDefaultOrIsNoAnswer() throws Exception {
        // A lone newline reads as an empty array, not null, which the run below treats as no
        // answer.
        assertArrayEquals(new char[0], Console.using("\n").readPassword("Password: "));
        Path file = dir.resolve("params.properties");
        Files.writeString(file, "db.servicename=empty1\nsys.user=SYS\n");
        // the host name's and the port's prompts take their defaults, the password's is not answered
        assertEquals(1, console("\n\n\n", "--config", dir.resolve("conf").toString(), "schema", "--parameterFile", file.toString()), out);
        assertTrue(out.contains("db.hostname") && out.contains("The parameter sys.password is missing."), out);
    }

    /**
     * help exits 0 and lists each command and the --config option. An unknown option exits 1, and
     * err names the option and lists the commands again.
     */
    @Test
    void helpListsTheCommandsAndAnUnknownOptionToo() {
        assertEquals(0, run("help"));
        for (String command : new String[] { "install", "setup", "migrate", "migrateV2", "--config <value>" }) {
            assertTrue(out.contains(command), out);
        }
        assertTrue(out.contains(CommandMessages.getString(CommandMessages.SILENT_OPTION)), out);
        assertEquals(1, run("install", "--bogus"));
        assertTrue(err.contains("--bogus") && err.contains("migrateV2"), err);
    }
}
