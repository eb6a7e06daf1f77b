/*
 * Checks the formatter, insight, whoami and autotrace services under /_sdw/_services over HTTP.
 * Setup signs in to the sdwtest database as sdwadmin, creates SCOTT with tables and ADAMS without
 * a REST-enabled schema, and installs the product schema through Main. It then starts two servers
 * from separate configuration folders: on, with feature.sdw set to true, and off, with no
 * settings. Both use the same default pool, so that setting is the only difference. send POSTs
 * when given a body and GETs otherwise, and can sign in with Basic as SCOTT or a named user,
 * always with the password tiger.
 */
package oracle.dbtools.sdw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.Main;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.http.TestServer;
import oracle.jdbc.OracleDriver;

/**
 * The four services through an embedded Jetty whose default pool is on the database stand-in,
 * signed in with HTTP Basic as its user SCOTT.
 */
class SDWServicesTest {
    @TempDir
    static Path dir;
    static Server on;
    static Server off;

    @BeforeAll
    static void start() throws Exception {
        Properties admin = new Properties();
        admin.setProperty("user", "sdwadmin");
        admin.setProperty("password", "secret");
        try (Connection c = OracleDriver.open("jdbc:oracle:thin:@localhost:1521/sdwtest", admin); Statement s = c.createStatement()) {
            s.execute("CREATE USER SCOTT PASSWORD 'tiger'");
            s.execute("CREATE SCHEMA SCOTT AUTHORIZATION SCOTT");
            s.execute("CREATE TABLE SCOTT.EMP(EMPNO INT, ENAME VARCHAR2(20))");
            s.execute("INSERT INTO SCOTT.EMP VALUES (7839, 'KING'), (7566, 'JONES')");
            // A table name with a non-ASCII letter, which the insight test uses to check that such
            // names survive.
            s.execute("CREATE TABLE SCOTT.\"KÄSE\"(K INT)");
            // a user whose schema is not REST-enabled
            s.execute("CREATE USER ADAMS PASSWORD 'tiger'");
            // the product schema, which whoami reads
            Path params = Files.writeString(dir.resolve("params.properties"), "db.hostname=localhost\ndb.port=1521\ndb.servicename=sdwtest\n"
                + "db.password=secret\nsys.user=sdwadmin\nsys.password=secret\n");
            // schema signs in as sdwadmin, the sys.user in the file. The ENABLED_SCHEMAS insert
            // just after it needs the tables this run creates.
            assertEquals(0, Main.run(System.out, System.err, "schema", "--silent", "--parameterFile", params.toString()));
            s.execute("INSERT INTO ORDS_METADATA.ENABLED_SCHEMAS VALUES ('SCOTT', 'scott')");
        }
        on = start(dir.resolve("on"), "feature.sdw", "true");
        off = start(dir.resolve("off"));
    }

    @AfterAll
    static void stop() throws Exception {
        on.stop();
        off.stop();
    }

    static Server start(Path conf, String... settings) throws Exception {
        ConfigurationMap.Builder b = ConfigurationMap.empty().modify();
        // settings must alternate keys and values. With an odd count the last key has no value,
        // and settings[i + 1] would be out of bounds.
        for (int i = 0; i < settings.length; i += 2) {
            b.add(settings[i], settings[i + 1]);
        }
        // settings.xml is written even when settings is empty, which is how off ends up without
        // the feature flag.
        b.build().write(conf.resolve("global/settings.xml"));
        // Both servers get an identical pool connecting as sdwadmin, so requests differ only in
        // the Basic sign-in they carry.
        ConfigurationMap.empty().modify().add("db.hostname", "localhost").add("db.port", "1521").add("db.servicename", "sdwtest")
            .add("db.username", "sdwadmin").add("db.password", "secret").build().write(conf.resolve("databases/default/pool.xml"));
        Server server = TestServer.start(conf.toString());
        return server;
    }

    static HttpResponse<String> send(Server server, String service, String type, String body, boolean signIn) throws IOException, InterruptedException {
        return send(server, service, type, body, signIn ? "SCOTT" : null);
    }

    static HttpResponse<String> send(Server server, String service, String type, String body, String user) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(TestServer.base(server) + "/_sdw/_services/" + service + "/"));
        // A null body gives a GET with no body. Any other body, even an empty string, is POSTed.
        request.method(body == null ? "GET" : "POST", body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (type != null) {
            request.header("Content-Type", type);
        }
        if (user != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":tiger").getBytes()));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void formatterFormatsTheBody() throws Exception {
        HttpResponse<String> r = send(on, "formatter", "text/plain", "select ename,empno from emp where empno=7839", true);
        // Keywords are upper-cased and each clause starts on its own line, with a comma and a
        // space between select items.
        assertEquals("SELECT ENAME, EMPNO\nFROM EMP\nWHERE EMPNO = 7839", r.body());
        assertEquals("text/plain;charset=utf-8", r.headers().firstValue("Content-Type").orElse(""));
        // The euro sign comes back unchanged, which matches the response's declared UTF-8 charset.
        assertEquals("SELECT '10 €'\nFROM EMP", send(on, "formatter", "text/plain", "select '10 €' from emp", true).body());
    }

    @Test
    void insightCompletesKeywordsAndTheUsersTables() throws Exception {
        assertEquals("{\"items\":[{\"keyword\":\"SELECT\",\"type\":\"KEYWORD\"}]}",
            send(on, "insight", "application/json", "{\"input\":\"sel\",\"position\":3}", true).body());
        assertEquals("{\"items\":[{\"keyword\":\"EMP\",\"type\":\"TABLE\"}]}",
            send(on, "insight", "application/json", "{\"input\":\"select * from em\",\"position\":16}", true).body());
        // A request without position is refused with 400.
        assertEquals(400, send(on, "insight", "application/json", "{\"input\":\"sel\"}", true).statusCode());
        // the user's own tables come first; a place past the text is its end
        String items = send(on, "insight", "application/json", "{\"input\":\"select * from \",\"position\":14}", true).body();
        // Only the first item is checked: EMP comes ahead of whatever else an empty prefix after
        // from matches.
        assertTrue(items.startsWith("{\"items\":[{\"keyword\":\"EMP\",\"type\":\"TABLE\"},"), items);
        assertEquals("{\"items\":[{\"keyword\":\"SELECT\",\"type\":\"KEYWORD\"}]}",
            send(on, "insight", "application/json", "{\"input\":\"sel\",\"position\":99}", true).body());
        // Position 16 is the end of select * from KÄ counted in characters, with Ä counted once.
        HttpResponse<String> r = send(on, "insight", "application/json", "{\"input\":\"select * from KÄ\",\"position\":16}", true);
        assertEquals("{\"items\":[{\"keyword\":\"KÄSE\",\"type\":\"TABLE\"}]}", r.body());
        assertEquals("application/json;charset=utf-8", r.headers().firstValue("Content-Type").orElse(""));
    }

    @Test
    void whoamiTellsTheUserAndTheSchemaVersion() throws Exception {
        HttpResponse<String> r = send(on, "whoami", null, null, true);
        // SCOTT's schema is enabled as scott, and the schema installed by setup reports version
        // 1.0.0.
        assertTrue(r.body().startsWith("{\"username\":\"SCOTT\",\"schema\":\"SCOTT\",\"url-mapping\":\"scott\",\"ords-version\":\"")
            && r.body().contains("\"ords-schema-version\":\"1.0.0\""), r.body());
        // the server's version does not depend on the schema
        r = send(on, "whoami", null, null, "ADAMS");
        // ADAMS has no enabled schema, so schema and url-mapping are empty strings, while
        // ords-version is still the running version.
        assertTrue(r.body().startsWith("{\"username\":\"ADAMS\",\"schema\":\"\",\"url-mapping\":\"\",\"ords-version\":\"" + Version.INSTANCE.getVersion() + "\","), r.body());
    }

    @Test
    void autotraceReportsTheStatisticsTheStatementChanged() throws Exception {
        // Plain SQL and a JSON body with a NUMBER bind must both report execute count and rows
        // processed values that start with a nonzero digit.
        for (HttpResponse<String> r : List.of(send(on, "autotrace", "application/sql", "select * from emp", true),
            send(on, "autotrace", "application/json", "{\"statementText\": \"select * from emp where empno > :e\","
                + " \"binds\": [{\"name\": \"e\", \"data_type\": \"NUMBER\", \"value\": \"0\"}]}", true))) {
            assertEquals(200, r.statusCode());
            assertEquals("application/json;charset=utf-8", r.headers().firstValue("Content-Type").orElse(""));
            assertTrue(r.body().startsWith("{\"items\":[") && r.body().matches(".*\"execute count\",\"value\":\"[1-9].*")
                && r.body().matches(".*\"rows processed\",\"value\":\"[1-9].*"), r.body());
        }
        // A POST without a Content-Type gets 415.
        assertEquals(415, send(on, "autotrace", null, "select * from emp", true).statusCode());
        // a statement that fails changed no statistics of its own
        String failed = send(on, "autotrace", "application/sql", "select * from nosuch", true).body();
        // The failure is reported under errors with its code, and items stays empty.
        assertTrue(failed.startsWith("{\"errors\":[{\"errorCode\":") && failed.endsWith(",\"items\":[]}"), failed);
    }

    @Test
    void servicesNeedTheFeatureAndASignIn() throws Exception {
        for (String service : new String[] {"formatter", "insight", "autotrace", "whoami"}) {
            // whoami is sent as a GET and the others POST a dummy body.
            String body = service.equals("whoami") ? null : "x";
            // With the feature off, every service is 404 even when signed in. With it on, a
            // request without a Basic sign-in is 401.
            assertEquals(404, send(off, service, "application/sql", body, true).statusCode());
            assertEquals(401, send(on, service, "application/sql", body, false).statusCode());
        }
    }
}

