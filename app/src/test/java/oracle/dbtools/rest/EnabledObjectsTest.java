/*
 * Installs the product schema into the database service objects, creates SCOTT's tables and
 * enables three of them for REST under the alias scott, then serves the resulting configuration
 * folder through TestServer and checks the routes over HTTP. Setup runs once for the class, so the
 * tests share the server and the rows they insert. send takes either a path relative to base or a
 * whole URL, and it POSTs JSON when given a body and GETs otherwise.
 */
package oracle.dbtools.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.Main;
import oracle.dbtools.http.TestServer;
import oracle.jdbc.OracleDriver;

/**
 * The REST-enabled tables of a database that install set up, through an embedded Jetty on its
 * default pool.
 */
class EnabledObjectsTest {
    @TempDir
    static Path dir;
    static Server server;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        // These settings match InstallerTest's parameter file, with the service objects.
        Path params = dir.resolve("p.properties");
        Files.writeString(params, "db.hostname=localhost\ndb.port=1521\ndb.servicename=objects\ndb.username=ORDS_PUBLIC_USER\n"
            + "db.password=secret\nsys.user=SYS\nsys.password=syspw\nstandalone.mode=false\n");
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        assertEquals(0, Main.run(System.out, new PrintStream(err, true), "--config", dir.resolve("conf").toString(), "install", "--silent",
            "--parameterFile", params.toString()), err.toString());
        Properties sys = new Properties();
        sys.setProperty("user", "SYS");
        sys.setProperty("password", "syspw");
        try (Connection c = OracleDriver.open("jdbc:oracle:thin:@localhost:1521/objects", sys); Statement s = c.createStatement()) {
            s.execute("CREATE USER SCOTT IDENTIFIED BY tiger");
            s.execute("CREATE TABLE SCOTT.EMP(EMPNO NUMBER(4) PRIMARY KEY, ENAME VARCHAR2(10), SAL NUMBER(7,2))");
            s.execute("CREATE TABLE SCOTT.LOC(DEPTNO NUMBER(2), CITY VARCHAR2(20), PRIMARY KEY(DEPTNO, CITY))");
            s.execute("CREATE TABLE SCOTT.DEPT(DEPTNO NUMBER(2) PRIMARY KEY)");
            s.execute("CREATE TABLE SCOTT.THING(OBJECT VARCHAR2(10) PRIMARY KEY, NAME VARCHAR2(10))");
            s.execute("INSERT INTO SCOTT.THING VALUES ('abc', 'A'), ('thing', 'T')");
            // ORDS_PUBLIC_USER, the database user named in the parameter file, gets SELECT and
            // INSERT so the server can read and add rows.
            s.execute("GRANT SELECT, INSERT ON SCOTT.EMP, SCOTT.LOC, SCOTT.DEPT, SCOTT.THING TO ORDS_PUBLIC_USER");
            s.execute("INSERT INTO ORDS_METADATA.ENABLED_SCHEMAS VALUES ('SCOTT', 'scott')");
            // DEPT is granted but left out of ENABLED_OBJECTS, which the 404s on dept/ depend on.
            s.execute("INSERT INTO ORDS_METADATA.ENABLED_OBJECTS VALUES ('SCOTT', 'EMP', 'TABLE', 'emp'), ('SCOTT', 'LOC', 'TABLE', 'loc'),"
                + " ('SCOTT', 'THING', 'TABLE', 'thing')");
        }
        // conf is the folder install wrote its configuration to, so the server uses the default
        // pool that install created.
        server = TestServer.start(dir.resolve("conf").toString());
        base = TestServer.base(server) + "/scott/";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    static HttpResponse<String> send(String url, String body) throws Exception {
        // Links read from responses are whole URLs and are used as they are; other paths are
        // joined to base.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url.startsWith("http") ? url : base + url));
        if (body != null) {
            request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void insertsReadsAndPagesTheRowsOfAnEnabledTable() throws Exception {
        HttpResponse<String> created = send("emp/", "{\"empno\":1,\"ename\":\"A\",\"sal\":10}");
        assertEquals(201, created.statusCode(), created.body());
        // Location is the item URL: the route followed by the new row's key value.
        assertEquals(base + "emp/1", created.headers().firstValue("Location").orElse(""));
        assertTrue(send(base + "emp/1", null).body().startsWith("{\"empno\":1,\"ename\":\"A\",\"sal\":10,\"links\":[{\"rel\":\"self\""));
        // a field left out is inserted as null
        assertEquals(201, send("emp/", "{\"empno\":2,\"ename\":\"B\"}").statusCode());
        // With limit=1 the first page holds one item, reports hasMore true, and links to the next
        // page at offset 1.
        String page = send("emp/?limit=1", null).body();
        assertTrue(page.startsWith("{\"items\":[{\"empno\":1,") && page.contains("\"hasMore\":true,\"limit\":1,\"offset\":0,\"count\":1"), page);
        // The next link's href is taken from the body, so the page is requested exactly as the
        // server wrote it.
        String next = page.replaceAll(".*\"rel\":\"next\",\"href\":\"([^\"]+)\".*", "$1");
        assertEquals(base + "emp/?offset=1&limit=1", next);
        page = send(next, null).body();
        assertTrue(page.startsWith("{\"items\":[{\"empno\":2,\"ename\":\"B\",\"sal\":null,") && page.contains("\"hasMore\":false"), page);

        HttpResponse<String> duplicate = send("emp/", "{\"empno\":1,\"ename\":\"C\"}");
        // Key 1 already exists, so the primary key rejects the row, and the failure comes back as
        // 400 with an error-reason header.
        assertEquals(400, duplicate.statusCode());
        assertTrue(duplicate.headers().firstValue("error-reason").orElse("").startsWith("error=integrity.constraint.violation;"));
        // A text value for the number column EMPNO gives status 555.
        assertEquals(555, send("emp/", "{\"empno\":\"x\"}").statusCode());
        // A key with no row, and a table that is not enabled, both give 404, for GET and for POST.
        assertEquals(404, send("emp/3", null).statusCode());
        assertEquals(404, send("dept/", null).statusCode());
        assertEquals(404, send("dept/", "{\"deptno\":1}").statusCode());
    }

    @Test
    void aKeyOfSeveralColumnsIsOnePathSegment() throws Exception {
        HttpResponse<String> created = send("loc/", "{\"deptno\":10,\"city\":\"NEW YORK, NY\"}");
        // Both key columns go into one segment, joined by a comma, and each value is URL-encoded,
        // so the comma inside NEW YORK, NY becomes %2C and does not split the key.
        assertEquals(base + "loc/10,NEW%20YORK%2C%20NY", created.headers().firstValue("Location").orElse(""));
        assertTrue(send(base + "loc/10,NEW%20YORK%2C%20NY", null).body().startsWith("{\"deptno\":10,\"city\":\"NEW YORK, NY\","));
        // Part of the key alone finds no row.
        assertEquals(404, send(base + "loc/10", null).statusCode());
    }

    @Test
    void keyValuesBindTheKeyColumnsOnly() throws Exception {
        // the key column OBJECT is not the route's object alias
        String row = send("thing/abc", null).body();
        // The value abc in the path selects the row by its key column OBJECT.
        assertTrue(row.startsWith("{\"object\":\"abc\",\"name\":\"A\","), row);
        assertEquals(404, send("thing/xyz", null).statusCode());
    }
}
