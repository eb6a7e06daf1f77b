/*
 * Sends filters for SCOTT.EMP to the where-clause validation endpoint of the running web
 * application and checks the JSON it returns. start writes the global and pool settings into a
 * temporary folder, creates the user, schema and table in wcvdb, then starts the server on that
 * folder. The server is stopped after the last test. post builds each request, adding Basic
 * authentication when credentials are given. validate wraps post for the common case, requiring
 * status 200 and a JSON body.
 */
package oracle.dataingest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.http.TestServer;

/**
 * POST /_adpdi/whereclausevalidation through the web application, signed in with the database
 * credentials of the owner of the table.
 */
class WhereClauseValidationTest {
    @TempDir
    static Path dir;
    static Server server;

    @BeforeAll
    static void start() throws Exception {
        // Both files must be in place before TestServer.start reads the folder. The pool connects
        // the default database to wcvdb as admin.
        ConfigurationMap.empty().modify().add("feature.sdw", "true").build().write(dir.resolve("global/settings.xml"));
        ConfigurationMap.empty().modify().add("db.hostname", "localhost").add("db.port", "1521").add("db.servicename", "wcvdb")
            .add("db.username", "admin").add("db.password", "pw").build().write(dir.resolve("databases/default/pool.xml"));
        try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/wcvdb", "admin", "pw"); Statement s = c.createStatement()) {
            s.execute("create user scott password 'tiger'");
            s.execute("create schema scott authorization scott");
            s.execute("create table scott.emp (empno number(4) primary key, ename varchar2(10), sal number(7,2))");
            s.execute("insert into scott.emp values (7839, 'KING', 5000)");
            // Commits so that the inserted row is visible to the service's own sessions.
            c.commit();
        }
        server = TestServer.start(dir.toString());
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * With no credentials no Authorization header is sent; the last assertion expects that request
     * to get 401.
     */
    static HttpResponse<String> post(String body, String... credentials) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(TestServer.base(server) + "/_adpdi/whereclausevalidation")).POST(HttpRequest.BodyPublishers.ofString(body));
        if (credentials.length > 0) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((credentials[0] + ":" + credentials[1]).getBytes(StandardCharsets.UTF_8)));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static String validate(String table, String filter) throws Exception {
        // The filter is pasted into the JSON text without escaping, so callers pass filters with
        // no double quote or backslash.
        HttpResponse<String> r = post("{\"owner\":\"SCOTT\",\"tableName\":\"" + table + "\",\"filter\":\"" + filter + "\"}", "scott", "tiger");
        assertEquals(200, r.statusCode(), r.body());
        assertTrue(r.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));
        return r.body();
    }

    /**
     * Code 0 means valid, even with a leading where. Code 1 reports the unknown token and its
     * message. Code 4 carries a SQL error that quotes the probe query: the filter as given,
     * followed by and rownum < 2. A missing filter counts as valid, an empty table name gives 500
     * and absent credentials 401.
     */
    @Test
    void validatesTheFilterAgainstTheColumnsOfTheTable() throws Exception {
        assertEquals("{\"invalidTokenStr\":\"\",\"message\":\"\",\"result\":0}", validate("EMP", "sal > 1000"));
        assertEquals("{\"invalidTokenStr\":\"\",\"message\":\"\",\"result\":0}", validate("EMP", "where(sal > 1000)"));
        assertEquals("{\"invalidTokenStr\":\"nosuchcol\",\"message\":\"Not a column of the table, condition keyword or allowed function: nosuchcol\",\"result\":1}",
            validate("EMP", "nosuchcol = 1"));
        String sqlError = validate("EMP", "where ename > 1");
        assertTrue(sqlError.contains("where ename > 1 and rownum < 2") && sqlError.endsWith("\"result\":4}"), sqlError);
        HttpResponse<String> noFilter = post("{\"owner\":\"SCOTT\",\"tableName\":\"EMP\"}", "scott", "tiger");
        assertEquals("{\"invalidTokenStr\":\"\",\"message\":\"\",\"result\":0}", noFilter.body());
        assertEquals(500, post("{\"owner\":\"SCOTT\",\"tableName\":\"\",\"filter\":\"sal > 1000\"}", "scott", "tiger").statusCode());
        assertEquals(401, post("{\"owner\":\"SCOTT\",\"tableName\":\"EMP\",\"filter\":\"sal > 1000\"}").statusCode());
    }
}
