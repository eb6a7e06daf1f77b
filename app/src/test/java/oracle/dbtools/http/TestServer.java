package oracle.dbtools.http;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

import oracle.dbtools.entrypoint.WebApplicationEntryPoint;
import oracle.dbtools.entrypoint.WebApplicationServlet;

/**
 * The web application in an embedded Jetty on 127.0.0.1, at the context path /ctx, as a servlet
 * container runs it: WebApplicationEntryPoint as the listener, WebApplicationServlet at /*.
 */
public final class TestServer {
    private TestServer() {
    }

    public static Server start(String configUrl) throws Exception {
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/ctx");
        context.setClassLoader(TestServer.class.getClassLoader());
        context.setInitParameter("config.url", configUrl);
        context.addEventListener(new WebApplicationEntryPoint());
        context.addServlet(WebApplicationServlet.class, "/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    /**
     * http://127.0.0.1:port/ctx
     */
    public static String base(Server server) {
        return "http://127.0.0.1:" + port(server) + "/ctx";
    }

    public static int port(Server server) {
        // The first connector is the one the InetSocketAddress constructor set up; after start,
        // getLocalPort gives the port actually chosen for port 0.
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }
}
