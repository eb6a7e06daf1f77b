/*
 * Starts three embedded servers once for all the tests, each with a different configuration
 * source: a local folder, the URL of a configuration service that serves another folder over HTTP,
 * and a v2 folder whose pool_config table maps hosts to pools. Before the servers start, marker
 * seeds each database with a marker table holding a distinct name. DatabaseServlet answers with
 * the current user and that name, so each answer shows which database, as which user, a request
 * reached. get sends requests under /ctx with a chosen host and optional Basic credentials. Some
 * tests rewrite settings files and check that the mapping follows.
 */
package oracle.dbtools.url.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import configservice.ConfigurationService;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.http.TestServer;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;

/**
 * Requests through the embedded server to pools of a configuration folder: the default pool on
 * the Oracle stand-in, a pool mapped by the path prefix /h2 on plain H2, one mapped by the host
 * name localhost; to the pools a remote configuration service maps hosts to; and to those that
 * the pool_config table of a version 2 layout maps hosts to, there to a container (a pluggable
 * database) of an Oracle pool.
 */
class URLMappingTest {
    @TempDir
    static Path dir;
    static Server local;
    static Server remote;
    static Server legacy;
    static HttpServer service;

    @BeforeAll
    static void start() throws Exception {
        Path conf = dir.resolve("conf");
        // The h2 pool names no login of its own, so it uses this global sa/sa, which matches the
        // login of its marker.
        settings(conf.resolve("global/settings.xml"), "db.username", "sa", "db.password", "sa", "db.hostname", "localhost");
        settings(conf.resolve("databases/default/pool.xml"), "db.hostname", "localhost", "db.port", "1521", "db.servicename", "mapdb",
            "db.username", "admin", "db.password", "pw");
        // MaxLimit 1 gives the h2 pool a single connection, and
        // requestsRunOnTheDatabaseOfTheirPool relies on that.
        settings(conf.resolve("databases/h2/pool.xml"), "jdbc.driverName", "org.h2.Driver", "db.customURL", "jdbc:h2:mem:maph2;DB_CLOSE_DELAY=-1",
            "jdbc.MaxLimit", "1");
        settings(conf.resolve("databases/byhost/pool.xml"), "db.customURL", "jdbc:oracle:thin:@//localhost:1521/hostdb", "db.username", "admin", "db.password", "pw");
        // Requests whose host is localhost go to the byhost pool; the first line starts with #.
        Files.writeString(conf.resolve("databases/byhost/hostnames"), "# served by host\nlocalhost\n");
        // The first connection to a service creates its database with this login as admin, and the
        // default pool uses the same admin/pw; scott, with his own schema and marker, serves the
        // Basic sign-in test.
        marker("jdbc:oracle:thin:@localhost:1521/mapdb", "admin", "pw", "oracle-default",
            "create user scott password 'tiger'", "create schema scott authorization scott", "create table scott.marker(name varchar(20))",
            "insert into scott.marker values ('scott-own')");
        marker("jdbc:h2:mem:maph2;DB_CLOSE_DELAY=-1", "sa", "sa", "h2-pattern");
        marker("jdbc:oracle:thin:@localhost:1521/hostdb", "admin", "pw", "by-host");
        // These databases get an empty password because the remote host settings give only a
        // username.
        marker("jdbc:h2:mem:remote1;DB_CLOSE_DELAY=-1", "sa", "", "remote-one");
        marker("jdbc:h2:mem:remote2;DB_CLOSE_DELAY=-1", "sa", "", "remote-two");
        local = start(conf.toString());
        // This empty global file belongs to the service's folder; the remote server reads its
        // configuration from the service's URL.
        settings(dir.resolve("service/global/settings.xml"));
        remoteMapping("remote1");
        // Port 0 lets the service choose a free port, which is read back from its address.
        service = ConfigurationService.start(dir.resolve("service"), 0);
        remote = start("http://127.0.0.1:" + service.getAddress().getPort() + "/");
        Path v2 = dir.resolve("v2");
        // The login sa with an empty password here matches the markers created below for these
        // databases.
        settings(v2.resolve("defaults.xml"), "jdbc.driverName", "org.h2.Driver", "db.username", "sa", "db.password", "");
        settings(v2.resolve("conf/pool-config.xml"), "db.customURL", "jdbc:h2:mem:cloud;DB_CLOSE_DELAY=-1");
        settings(v2.resolve("conf/apps.xml"), "db.customURL", "jdbc:oracle:thin:@//localhost:1521/apps");
        // Each pool_config row maps a host pattern to pool apps, workspace SHOP and container
        // APPSPDB.
        marker("jdbc:h2:mem:cloud;DB_CLOSE_DELAY=-1", "sa", "", "cloud",
            "create table pool_config(uri varchar(99), pool_name varchar(9), workspace_identifier varchar(9), container varchar(9))",
            "insert into pool_config values ('^127[.]0[.]0[.]1$', 'apps', 'SHOP', 'APPSPDB')",
            "insert into pool_config values ('^shop[.]localstore[.]com$', 'apps', 'SHOP', 'APPSPDB')");
        marker("jdbc:oracle:thin:@localhost:1521/apps", "sa", "", "apps-root");
        // appspdb has schema shop with its own marker, so "shop" in an answer shows the request
        // ran in that container and schema rather than in apps-root.
        marker("jdbc:oracle:thin:@localhost:1521/appspdb", "sa", "", "apps-pdb", "create schema shop", "create table shop.marker(name varchar(20))",
            "insert into shop.marker values ('shop')");
        legacy = start(v2.toString());
    }

    @AfterAll
    static void stop() throws Exception {
        local.stop();
        remote.stop();
        legacy.stop();
        service.stop(0);
    }

    /**
     * pairs alternate key and value and so need an even count; with no pairs, an empty settings
     * file is written.
     */
    static void settings(Path file, String... pairs) throws IOException {
        ConfigurationMap.Builder b = ConfigurationMap.empty().modify();
        for (int i = 0; i < pairs.length; i += 2) {
            b.add(pairs[i], pairs[i + 1]);
        }
        b.build().write(file);
    }

    static void remoteMapping(String db) throws IOException {
        settings(dir.resolve("service/hosts/127.0.0.1"), "pool.name", "tenant", "jdbc.driverName", "org.h2.Driver",
            "db.customURL", "jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1", "db.username", "sa");
    }

    /** A database whose table marker holds the name. */
    static void marker(String url, String user, String password, String name, String... more) throws SQLException {
        // The commit makes the rows persist even if the connection does not auto-commit; the
        // statements in more run after the marker, in order.
        try (Connection c = DriverManager.getConnection(url, user, password); Statement s = c.createStatement()) {
            s.execute("create table marker(name varchar(20))");
            s.execute("insert into marker values ('" + name + "')");
            for (String sql : more) {
                s.execute(sql);
            }
            c.commit();
        }
    }

    static Server start(String configUrl) throws Exception {
        Server server = TestServer.start(configUrl);
        return server;
    }

    static HttpResponse<String> get(Server server, String host, String path, String... basic) throws IOException, InterruptedException {
        // Every path lies under the /ctx context. The host goes into the URI, and from there into
        // the Host header, while the port comes from the server.
        URI uri = URI.create("http://" + host + ":" + TestServer.port(server) + "/ctx" + path);
        HttpRequest.Builder request = HttpRequest.newBuilder(uri);
        if (basic.length > 0) {
            // Basic credentials are user and password joined by a colon, encoded in UTF-8, then
            // Base64; for example, scott and tiger become c2NvdHQ6dGlnZXI=.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((basic[0] + ":" + basic[1]).getBytes(StandardCharsets.UTF_8)));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void requestsRunOnTheDatabaseOfTheirPool() throws Exception {
        assertEquals("ADMIN|oracle-default", get(local, "127.0.0.1", "/db").body());
        for (int i = 0; i < 2; i++) {
            // the pool holds one connection: the second request gets it only if the first closed it
            assertEquals("SA|h2-pattern", get(local, "127.0.0.1", "/h2/db").body());
        }
        // With the same path but host localhost, the hostnames file selects byhost.
        assertEquals("ADMIN|by-host", get(local, "localhost", "/db").body());
    }

    @Test
    void aDefaultPoolThatFailsFailsOnlyItsRequestsUntilItsFileIsMended() throws Exception {
        Path conf = dir.resolve("broken");
        // The sleep of 1100 ms below is chosen to outlast this one-second setting.
        settings(conf.resolve("global/settings.xml"), "db.invalidPoolTimeout", "1s", "jdbc.driverName", "org.h2.Driver", "db.username", "sa");
        settings(conf.resolve("databases/sales/pool.xml"), "db.customURL", "jdbc:h2:mem:sales;DB_CLOSE_DELAY=-1");
        // MaxLimit none is not a number, so requests to the default pool get 500 while the sales
        // pool still answers.
        settings(conf.resolve("databases/default/pool.xml"), "db.customURL", "jdbc:h2:mem:mended;DB_CLOSE_DELAY=-1", "jdbc.MaxLimit", "none");
        marker("jdbc:h2:mem:sales;DB_CLOSE_DELAY=-1", "sa", "", "sales");
        marker("jdbc:h2:mem:mended;DB_CLOSE_DELAY=-1", "sa", "", "mended");
        Server server = start(conf.toString());
        try {
            assertEquals(500, get(server, "127.0.0.1", "/db").statusCode());
            assertEquals("SA|sales", get(server, "127.0.0.1", "/sales/db").body());
            // Rewriting the file without MaxLimit mends the default pool.
            settings(conf.resolve("databases/default/pool.xml"), "db.customURL", "jdbc:h2:mem:mended;DB_CLOSE_DELAY=-1");
            Thread.sleep(1100);
            assertEquals("SA|mended", get(server, "127.0.0.1", "/db").body());
        } finally {
            server.stop();
        }
    }

    @Test
    void aPoolOfAWalletAloneConnectsThroughItsTnsNamesEntry() throws Exception {
        // Builds a wallet zip in memory that holds only tnsnames.ora, whose walletdb_high entry
        // names service walletdb.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("tnsnames.ora"));
            out.write("walletdb_high = (DESCRIPTION = (ADDRESS = (PROTOCOL = TCPS)(HOST = localhost)(PORT = 1522))\n (CONNECT_DATA = (SERVICE_NAME = walletdb)))\n"
                .getBytes(StandardCharsets.UTF_8));
        }
        // The pool gives no host or URL; the named alias selects the tnsnames entry, so the
        // connection reaches walletdb.
        settings(dir.resolve("conf/databases/wallet/pool.xml"), "db.wallet.zip", Base64.getEncoder().encodeToString(zip.toByteArray()),
            "db.wallet.zip.service", "walletdb_high", "db.username", "admin", "db.password", "pw");
        // The database is created with admin/pw, so that login matches the pool's.
        marker("jdbc:oracle:thin:@localhost:1521/walletdb", "admin", "pw", "wallet");
        assertEquals("ADMIN|wallet", get(local, "127.0.0.1", "/wallet/db").body());
    }

    @Test
    void databaseUsersSignInWithBasicCredentials() throws Exception {
        // /me requires the privilege named in its path template, so a request without credentials
        // gets 401.
        assertEquals(401, get(local, "127.0.0.1", "/me").statusCode());
        // The answer is the principal, then the current user, then the marker: scott works as
        // database user SCOTT, whose own schema holds scott-own.
        assertEquals("scott|SCOTT|scott-own", get(local, "127.0.0.1", "/me", "scott", "tiger").body());
        assertEquals(401, get(local, "127.0.0.1", "/me", "scott", "wrong").statusCode());
        // An unknown user is refused even on /db, which requires no privilege.
        assertEquals(401, get(local, "127.0.0.1", "/db", "nobody", "tiger").statusCode());
        assertEquals("sa|SA|h2-pattern", get(local, "127.0.0.1", "/h2/me", "sa", "sa").body());
        assertEquals(401, get(local, "127.0.0.1", "/h2/me", "sa", "wrong").statusCode());
    }

    @Test
    void legacyConfigurationMapsHostsByItsPoolConfigTable() throws Exception {
        assertEquals("SA|shop", get(legacy, "127.0.0.1", "/db").body());
        // a .local host is looked up under .com, only its suffix swapped
        try (Socket socket = new Socket("127.0.0.1", TestServer.port(legacy))) {
            // The request is written on a raw socket because HttpClient takes the Host header from
            // the URI and does not allow setting it.
            socket.getOutputStream().write("GET /ctx/db HTTP/1.0\r\nHost: shop.localstore.local\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            String response = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // With HTTP/1.0 the server closes the connection after answering, so readAllBytes
            // returns; the body follows the blank line.
            assertTrue(response.endsWith("\r\n\r\nSA|shop"), response);
        }
    }

    @Test
    void remoteConfigurationMapsHostsToItsPools() throws Exception {
        assertEquals("SA|remote-one", get(remote, "127.0.0.1", "/db").body());
        // Rewrites the host file on the service; the next request sees remote2 without a restart.
        remoteMapping("remote2");
        assertEquals("SA|remote-two", get(remote, "127.0.0.1", "/db").body());
    }
}

/**
 * Answers the user of the request's connection and the name in its database's marker table; /me
 * also the signed-in user.
 */
@Provides
@Dispatches({ @PathTemplate("/db"), @PathTemplate(value = "/me", requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules") })
class DatabaseServlet extends HttpServlet {
    // The injector supplies a Connection under the name ords; the tests' answers show it belongs
    // to the request's pool.
    @Inject
    DatabaseServlet(@Named("ords") Connection conn) {
        this.conn = conn;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Reusing s for the second query closes this result set, so it is read first.
        try (Statement s = conn.createStatement(); ResultSet user = s.executeQuery("select current_user")) {
            user.next();
            String text = user.getString(1);
            try (ResultSet marker = s.executeQuery("select name from marker")) {
                marker.next();
                text += "|" + marker.getString(1);
            }
            // Without a principal the answer is user|marker; with one, as on /me, the principal's
            // name comes first.
            resp.getWriter().print(req.getUserPrincipal() == null ? text : req.getUserPrincipal().getName() + "|" + text);
        } catch (SQLException e) {
            // SQLException is wrapped because doGet declares only IOException here.
            throw new IOException(e);
        }
    }

    // The field is transient because HttpServlet is Serializable.
    private final transient Connection conn;
    private static final long serialVersionUID = 1L;
}
