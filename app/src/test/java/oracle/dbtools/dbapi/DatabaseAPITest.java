/*
 * Starts the application twice over temporary configuration folders, one with the database API
 * switched on and one with it off, both with a default pool at an Oracle thin URL whose service is
 * osb. Requests go through send, and failed provisioning is read through provision, which expects
 * a 400. Every provisioning call targets service instance 1, and databases created in one test
 * still exist for later ones. A name such as pdbsales therefore stays taken once made. The tests
 * need a database listening on localhost port 1521.
 */
package oracle.dbtools.dbapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.http.TestServer;

/**
 * The database API through the web application in an embedded Jetty: static files and the open
 * service broker over the database stand-in.
 */
class DatabaseAPITest {
    /**
     * Static so that both servers, started once for the class, share one temporary folder.
     */
    @TempDir
    static Path dir;
    static Server on;
    static Server off;

    @BeforeAll
    static void start() throws Exception {
        on = start(dir.resolve("on"), "true");
        off = start(dir.resolve("off"), "false");
    }

    @AfterAll
    static void stop() throws Exception {
        on.stop();
        off.stop();
    }

    static Server start(Path conf, String enabled) throws Exception {
        // settings.xml under global holds the API switch, and pool.xml under databases/default
        // holds the default pool's URL and credentials; both are written before TestServer.start
        // reads the folder.
        ConfigurationMap.empty().modify().add("database.api.enabled", enabled).build().write(conf.resolve("global/settings.xml"));
        ConfigurationMap.empty().modify().add("db.customURL", "jdbc:oracle:thin:@//localhost:1521/osb").add("db.username", "admin")
            .add("db.password", "pw").build().write(conf.resolve("databases/default/pool.xml"));
        Server server = TestServer.start(conf.toString());
        return server;
    }

    static String base(Server server) {
        return TestServer.base(server) + "";
    }

    static HttpResponse<String> send(Server server, String method, String path, String body) throws IOException, InterruptedException {
        // A null body sends no body; NORMAL redirects are followed, and each call builds a new
        // client.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base(server) + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static JsonNode json(HttpResponse<String> response) throws IOException {
        return new ObjectMapper().readTree(response.body());
    }

    @Test
    void staticJsonComesWithItsTokensFilled() throws Exception {
        HttpResponse<String> r = send(on, "GET", "/database/openapi.json", null);
        assertEquals(200, r.statusCode());
        // Tokens in openapi.json are filled from the server's own base: servers[0].url is base
        // plus "/", x-self is the document's own URL and externalDocs points at metadata-catalog;
        // an unknown file gives 404.
        assertEquals(base(on) + "/", json(r).at("/servers/0/url").asText());
        assertEquals(base(on) + "/database/openapi.json", json(r).at("/x-self").asText());
        assertEquals(base(on) + "/metadata-catalog/", json(r).at("/externalDocs/url").asText());
        assertEquals(404, send(on, "GET", "/database/none.json", null).statusCode());
    }

    @Test
    void catalogListsBothPlansWhenTheAPIIsEnabled() throws Exception {
        // Plans come in order create then clone; only the last group of each id varies, so the
        // test matches a fixed prefix and any 12 hex digits.
        JsonNode plans = json(send(on, "GET", "/openservicebroker/v2/catalog", null)).at("/services/0/plans");
        assertEquals("create-database", plans.at("/0/name").asText());
        assertTrue(plans.at("/0/id").asText().matches("c03a85a4-dc35-46b0-bb7d-[0-9a-f]{12}"), plans.toString());
        assertEquals("clone-database", plans.at("/1/name").asText());
        assertTrue(plans.at("/1/id").asText().matches("c03a85a4-dc35-46b0-89f1-[0-9a-f]{12}"), plans.toString());
        // With the API off, both the catalog and a provisioning PUT give 404.
        assertEquals(404, send(off, "GET", "/openservicebroker/v2/catalog", null).statusCode());
        assertEquals(404, send(off, "PUT", "/openservicebroker/v2/service_instances/1", "{}").statusCode());
    }

    static HttpResponse<String> put(String plan, String parameters) throws Exception {
        // The plan id is looked up by index from the live catalog on each call; parameters is a
        // raw JSON fragment placed between braces, e.g. put("0", "\"pdb_name\":\"x\"") sends
        // {"plan_id":"<id>","parameters":{"pdb_name":"x"}}, so callers must pass well-formed
        // members.
        String id = json(send(on, "GET", "/openservicebroker/v2/catalog", null)).at("/services/0/plans/" + plan + "/id").asText();
        return send(on, "PUT", "/openservicebroker/v2/service_instances/1", "{\"plan_id\":\"" + id + "\",\"parameters\":{" + parameters + "}}");
    }

    static String provision(String plan, String parameters) throws Exception {
        // Only for requests expected to fail: it asserts 400 with error BadRequestException and
        // returns the description.
        HttpResponse<String> r = put(plan, parameters);
        assertEquals(400, r.statusCode(), r.body());
        assertEquals("BadRequestException", json(r).get("error").asText());
        return json(r).get("description").asText();
    }

    @Test
    void createChecksItsParametersInTurn() throws Exception {
        // Each case omits or spoils one parameter: a missing pdb_name; osb, which already exists
        // as the pool's service; 1st; a missing admin_name; a password holding a quote; max_size
        // 10X; a file_name_convert with a single entry; and the unknown key size, which makes the
        // whole parameters object unreadable.
        String admin = "\"admin_name\":\"boss\",\"admin_password\":\"secret\"";
        assertEquals("A value for parameters.pdb_name is required.", provision("0", admin));
        assertEquals("The value of parameters.pdb_name is not valid: osb exists already.", provision("0", "\"pdb_name\":\"osb\"," + admin));
        assertEquals("The value of parameters.pdb_name is not valid.", provision("0", "\"pdb_name\":\"1st\"," + admin));
        assertEquals("A value for parameters.admin_name is required.", provision("0", "\"pdb_name\":\"sales\""));
        assertEquals("The value of parameters.admin_password is not valid.",
            provision("0", "\"pdb_name\":\"sales\",\"admin_name\":\"boss\",\"admin_password\":\"a'b\""));
        assertEquals("The value of parameters.max_size is not valid.", provision("0", "\"pdb_name\":\"sales\"," + admin + ",\"max_size\":\"10X\""));
        assertEquals("The value of parameters.file_name_convert is not valid.",
            provision("0", "\"pdb_name\":\"sales\"," + admin + ",\"file_name_convert\":\"('/a/')\""));
        assertEquals("The parameters could not be read in the form expected.",
            provision("0", "\"pdb_name\":\"sales\"," + admin + ",\"size\":\"1G\""));
    }

    @Test
    void createMakesThePluggableDatabaseAndCloneCopiesIt() throws Exception {
        // A full create with roles, max_size and two file_name_convert pairs, some holding spaces,
        // gives 201; the same name then counts as existing.
        HttpResponse<String> r = put("0", "\"pdb_name\":\"pdbsales\",\"admin_name\":\"boss\",\"admin_password\":\"secret\",\"roles\":[\"CONNECT\"],"
            + "\"max_size\":\"2G\",\"file_name_convert\":\"('/a/','/b/','/c d/','/e f/')\"");
        assertEquals(201, r.statusCode(), r.body());
        assertEquals("Provisioned database pdbsales", json(r).get("description").asText());
        assertEquals("The value of parameters.pdb_name is not valid: pdbsales exists already.",
            provision("0", "\"pdb_name\":\"pdbsales\",\"admin_name\":\"boss\",\"admin_password\":\"secret\""));
        // The new database is reached by its name as service, signing in with the admin name and
        // password set at creation.
        try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/pdbsales", "boss", "secret"); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE T(A INT PRIMARY KEY, B VARCHAR2(10))");
            s.execute("INSERT INTO T VALUES (1, 'x')");
        }
        // Plan 1 needs only the new name and the source; the copy keeps the source's admin user
        // and the row written above.
        assertEquals(201, put("1", "\"pdb_name\":\"pdbcopy\",\"src_pdb_name\":\"pdbsales\"").statusCode());
        try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/pdbcopy", "boss", "secret");
            ResultSet rs = c.createStatement().executeQuery("SELECT B FROM T WHERE A = 1")) {
            assertTrue(rs.next());
            assertEquals("x", rs.getString(1));
        }
    }

    @Test
    void cloneNeedsAnExistingSourceOtherThanTheSeed() throws Exception {
        // The seed and an unknown source give the same message.
        assertEquals("The value of parameters.src_pdb_name is not valid.", provision("1", "\"pdb_name\":\"copy\",\"src_pdb_name\":\"pdb$seed\""));
        assertEquals("The value of parameters.src_pdb_name is not valid.", provision("1", "\"pdb_name\":\"copy\",\"src_pdb_name\":\"none\""));
        // a database the broker's user cannot sign in to
        DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/pdbother", "someone", "pw").close();
        // This clone reaches the database and fails there; the description carries the SQL error
        // text starting at the CREATE PLUGGABLE DATABASE statement, and the keystore password must
        // not appear in it.
        String description = provision("1", "\"pdb_name\":\"copy\",\"src_pdb_name\":\"pdbother\",\"keystore_password\":\"secret\"");
        assertTrue(description.startsWith("The request could not be carried out: ERROR at line 2: CREATE PLUGGABLE DATABASE copy FROM pdbother"), description);
        assertTrue(!description.contains("secret"), description);
    }
}
