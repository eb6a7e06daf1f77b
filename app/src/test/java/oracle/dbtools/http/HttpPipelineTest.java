/*
 * Starts the application twice over temporary folders: plain with no settings, and debug with
 * debug output, the test.feature switch and an external error-page folder. Requests are sent with
 * java.net.http to check routing by path template, error pages, feature switches, privilege checks
 * and debug output. The package-level classes at the end are the servlets and filter the
 * application picks up through @Provides, each mapped by @Dispatches. Some tests drive the header
 * and request builders directly. One runs a bare Jetty context to check addTrailingSlash under the
 * /ctx context path.
 */
package oracle.dbtools.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Principal;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.http.entities.Entities;
import oracle.dbtools.http.entities.EntityHeaders;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * Requests through an embedded Jetty to the web application as the container runs it:
 * WebApplicationEntryPoint builds the application over a configuration folder and
 * WebApplicationServlet hands each request to the pipeline.
 */
class HttpPipelineTest {
    @TempDir
    static Path dir;
    static Server plain;
    static Server debug;

    @BeforeAll
    static void start() throws Exception {
        plain = start(dir.resolve("plain"), Map.of());
        // The page template with statusCode and requestId tokens is written before the debug
        // server starts, since only its error.externalPath points at this folder; plain keeps the
        // bundled page.
        Files.createDirectories(dir.resolve("pages"));
        Files.writeString(dir.resolve("pages/404.html"), "custom {{statusCode}} {{requestId}}");
        debug = start(dir.resolve("debug"), Map.of("debug.printDebugToScreen", "true", "test.feature", "true",
            "error.externalPath", dir.resolve("pages").toString()));
    }

    @AfterAll
    static void stop() throws Exception {
        plain.stop();
        debug.stop();
    }

    static Server start(Path conf, Map<String, String> settings) throws Exception {
        ConfigurationMap.Builder b = ConfigurationMap.empty().modify();
        // Each entry becomes a setting in global/settings.xml, written before the server starts
        // and reads it.
        settings.forEach(b::add);
        b.build().write(conf.resolve("global/settings.xml"));
        Server server = TestServer.start(conf.toString());
        return server;
    }

    /**
     * Extra arguments are header name and value pairs; the client's default policy does not follow
     * redirects, so a 301 is returned as is.
     */
    static HttpResponse<String> send(Server server, String method, String path, String... headers) throws IOException, InterruptedException {
        URI uri = URI.create(TestServer.base(server) + path);
        HttpRequest.Builder request = HttpRequest.newBuilder(uri).method(method, HttpRequest.BodyPublishers.noBody());
        // Headers are set only when some are given.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void routesByTemplateWithParametersAndTails() throws Exception {
        // /items/:id binds only id, so path prints null; /files/:path* binds the rest of the path,
        // slashes included.
        assertEquals("42|null", send(plain, "GET", "/items/42").body());
        assertEquals("null|a/b/c.txt", send(plain, "GET", "/files/a/b/c.txt").body());
        // POST gives 405 because that template lists only GET; an extra segment matches no
        // template and gives 404.
        assertEquals(405, send(plain, "POST", "/items/42").statusCode());
        assertEquals(404, send(plain, "GET", "/items/42/more").statusCode());
        // /list is mapped only with a trailing slash, so it is redirected permanently to /list/
        // with the query kept.
        HttpResponse<String> moved = send(plain, "GET", "/list?a=b");
        assertEquals(301, moved.statusCode());
        assertTrue(moved.headers().firstValue("Location").orElse("").endsWith("/ctx/list/?a=b"));
    }

    @Test
    void unknownPathGivesTheErrorPageWithItsRequestId() throws Exception {
        // The X-Request-ID header is echoed into the HTML error page; HEAD gets the same status
        // with an empty body.
        HttpResponse<String> r = send(plain, "GET", "/nowhere", "X-Request-ID", "req-123");
        assertEquals(404, r.statusCode());
        assertTrue(r.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
        assertTrue(r.body().contains("404 Not Found") && r.body().contains("req-123"), r.body());
        HttpResponse<String> head = send(plain, "HEAD", "/nowhere");
        assertEquals(404, head.statusCode());
        assertEquals("", head.body());
    }

    @Test
    void servletOfADisabledFeatureIsAbsent() throws Exception {
        // Only the debug server sets test.feature, so only it serves /feature.
        assertEquals(404, send(plain, "GET", "/feature").statusCode());
        assertEquals("on", send(debug, "GET", "/feature").body());
    }

    @Test
    void privilegeNeedsAPrincipalHoldingIt() throws Exception {
        // Anonymous access gives 401, with a sign-in link whose r parameter is the path and query,
        // percent-encoded: secret?x=1 becomes secret%3Fx%3D1.
        HttpResponse<String> anonymous = send(plain, "GET", "/secret?x=1");
        assertEquals(401, anonymous.statusCode());
        assertTrue(anonymous.body().contains("/ctx/sign-in/?r=secret%3Fx%3D1"), anonymous.body());
        // A principal without test.privilege is also refused; with it, the servlet prints the
        // principal's name.
        assertEquals(401, send(plain, "GET", "/secret", "X-Test-User", "bob", "X-Test-Roles", "other").statusCode());
        assertEquals("bob", send(plain, "GET", "/secret", "X-Test-User", "bob", "X-Test-Roles", "test.privilege").body());
    }

    @Test
    void debugPagesShowTheLogAndStackTraceOnlyWhenConfigured() throws Exception {
        // With debug output on, the page includes the fine message logged before the failure and
        // the exception text; the plain server shows neither.
        HttpResponse<String> shown = send(debug, "GET", "/fail");
        assertEquals(500, shown.statusCode());
        assertTrue(shown.body().contains("about to fail") && shown.body().contains("IllegalStateException: boom"), shown.body());
        HttpResponse<String> hidden = send(plain, "GET", "/fail");
        assertEquals(500, hidden.statusCode());
        assertFalse(hidden.body().contains("about to fail") || hidden.body().contains("boom"), hidden.body());
    }

    @Test
    void externalErrorPageReplacesTheBundledOne() throws Exception {
        // The external template has its tokens filled with the status and the request id.
        HttpResponse<String> r = send(debug, "GET", "/nowhere", "X-Request-ID", "req-9");
        assertEquals(404, r.statusCode());
        assertEquals("custom 404 req-9", r.body());
    }

    @Test
    void headersAddedAfterASetRemoveOrMergeKeepOnlyTheNewValues() {
        // existing holds two Vary values; after remove, add leaves only c, and after set, add
        // appends to the new value, giving c and d.
        EntityHeaders existing = Entities.headers("Vary", "a", "Vary", "b");
        assertEquals(List.of("c"), List.copyOf(existing.modify().remove("Vary").add("Vary", "c").build().header("Vary").values()));
        assertEquals(List.of("c", "d"), List.copyOf(existing.modify().set("Vary", "c").add("Vary", "d").build().header("Vary").values()));
        // Merging replaces a header's values with those of the second set rather than appending,
        // so Vary ends as c and d.
        EntityHeaders merged = Entities.merge(existing, Entities.headers("Vary", "c", "Vary", "d"));
        assertEquals(List.of("c", "d"), List.copyOf(merged.header("Vary").values()));
    }

    @Test
    void aRemovedPrincipalStaysRemovedWhenTheRequestIsRebuilt() {
        HttpRequests requests = HttpRequests.getInstance();
        // The wrapper reports a principal whatever happens, so a null after a second rebuild shows
        // the removal carries over.
        HttpServletRequest signedIn = new HttpServletRequestWrapper(requests.get(URI.create("http://127.0.0.1/ctx"), "/x")) {
            @Override
            public Principal getUserPrincipal() {
                return new RoleBasedPrincipals().builder("bob").build();
            }
        };
        HttpServletRequest removed = requests.modify(signedIn).removePrincipal().build();
        assertNull(requests.modify(removed).addAttribute("a", "b").build().getUserPrincipal());
    }

    @Test
    void aRequestMappedExactlyToItsServletGetsATrailingSlash() throws Exception {
        // Port 0 takes any free port; the servlet is mapped to exactly /exact under /ctx.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/ctx");
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.getWriter().print(HttpRequests.getInstance().addTrailingSlash(req).getRequestURI());
            }
        }), "/exact");
        server.setHandler(context);
        server.start();
        // finally stops the server even when the assertion fails.
        try {
            assertEquals("/ctx/exact/", send(server, "GET", "/exact").body());
        } finally {
            server.stop();
        }
    }
}

@Provides
@Dispatches({ @PathTemplate(value = "/items/:id", methods = "GET"), @PathTemplate("/files/:path*"), @PathTemplate("/list/") })
class EchoServlet extends HttpServletBase {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.getWriter().print(req.getAttribute("id") + "|" + req.getAttribute("path"));
    }

    private static final long serialVersionUID = 1L;
}

@Provides
@EnabledBy("test.feature")
@Dispatches(@PathTemplate("/feature"))
class FeatureServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.getWriter().print("on");
    }

    private static final long serialVersionUID = 1L;
}

@Provides
@RequiresPrivilege("test.privilege")
@Dispatches(@PathTemplate("/secret"))
class SecretServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.getWriter().print(req.getUserPrincipal().getName());
    }

    private static final long serialVersionUID = 1L;
}

@Provides
@Dispatches(@PathTemplate("/fail"))
class FailingServlet extends HttpServlet {
    /**
     * The Log comes from the scope through constructor injection.
     */
    @Inject
    FailingServlet(Log log) {
        this.log = log;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
        log.fine("about to fail");
        throw new IllegalStateException("boom");
    }

    /**
     * transient keeps the log out of the servlet's serialized form.
     */
    private final transient Log log;
    private static final long serialVersionUID = 1L;
}

/**
 * Signs the request in as the user and roles its test headers name.
 */
@Provides
class TestPrincipalFilter extends HttpFilter {
    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Without X-Test-User the request passes on unchanged; with it, X-Test-Roles must also be
        // sent, and is split on commas into the principal's roles.
        String user = request.getHeader("X-Test-User");
        chain.doFilter(user == null ? request
            : HttpRequests.getInstance().modify(request).principal(user, request.getHeader("X-Test-Roles").split(",")).build(), response);
    }
}
