/*
 * Runs the standalone command. execute reads the global settings from the configuration folder and
 * builds a Jetty server with an HTTP connector per bind host, plus an HTTPS one when both
 * certificate and key are set. It mounts the web application servlet, the static files and the
 * document root, starts the server and blocks until it stops. setting resolves each value from
 * configuration, install parameters and declared defaults, and port parses numeric ones. Both read
 * the settings and params fields, which are valid only after execute's opening lines set them. ssl
 * builds the TLS context from PEM files in an in-memory key store.
 */
package oracle.dbtools.standalone;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.CustomRequestLog;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.handler.StatisticsHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;

import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.entrypoint.WebApplicationEntryPoint;
import oracle.dbtools.entrypoint.WebApplicationServlet;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Serves the web application, the static files and the document root in an embedded Jetty until
 * the process is stopped, with the settings that StandaloneSettings declares.
 */
@Command(name = "standalone", description = @TranslatableText(type = StandaloneMessages.class, id = StandaloneMessages.STANDALONE))
@Provides
public class Standalone implements CommandProvider
{
    @Inject
    Standalone(@Named("conf-folder") Path conf, ConfigurationContext context, Log log)
    {
        this.conf = conf;
        this.context = context;
        this.log = log;
    }

    @Override
    public void execute(Map<String, Object> values) throws Exception
    {
        // read now: a migration in the same run may have written them
        this.settings = context.modify().folder(conf).build().globalSettings();
        Properties params = (Properties) values.get("install.params");
        // A missing install.params entry becomes empty Properties, so setting can call getProperty
        // without a null check.
        this.params = params == null ? new Properties() : params;
        Server server = new Server();
        String httpsCert = setting(StandaloneSettings.HTTPS_CERT);
        String httpsKey = setting(StandaloneSettings.HTTPS_KEY);
        // HTTPS needs both files; with either one unset, only HTTP connectors are added. ssl
        // throws on unreadable or unusable files, so the server never starts with a broken
        // certificate.
        SslContextFactory.Server ssl = httpsCert == null || httpsKey == null ? null : ssl(Path.of(httpsCert), Path.of(httpsKey));
        // Each comma-separated host gets its own connectors, with the spaces trimmed. For example,
        // "a, b" with a certificate and key gives four connectors.
        for (String host : setting(StandaloneSettings.BIND_HOSTS).split(","))
        {
            server.addConnector(connector(server, host.trim(), port(StandaloneSettings.HTTP_PORT), null));
            if (ssl != null)
                server.addConnector(connector(server, host.trim(), port(StandaloneSettings.HTTPS_PORT), ssl));
        }
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        // The application runs with this class's loader, and CONFIG_URL points it at the same
        // configuration folder.
        ServletContextHandler app = new ServletContextHandler(contexts, setting(StandaloneSettings.CONTEXT_PATH));
        app.setClassLoader(Standalone.class.getClassLoader());
        app.setInitParameter(ConfigurationContext.CONFIG_URL, conf.toString());
        app.addEventListener(new WebApplicationEntryPoint());
        app.addServlet(WebApplicationServlet.class, "/*");
        // A files context is added only when its folder setting names an existing directory.
        files(contexts, setting(StandaloneSettings.STATIC_CONTEXT_PATH), setting(StandaloneSettings.STATIC_PATH));
        files(contexts, "/", setting(StandaloneSettings.DOC_ROOT));
        // the stop timeout waits for running requests only with a StatisticsHandler in the chain
        StatisticsHandler statistics = new StatisticsHandler();
        statistics.setHandler(contexts);
        server.setHandler(statistics);
        String accessLog = setting(StandaloneSettings.ACCESS_LOG);
        if (accessLog != null)
        {
            Files.createDirectories(Path.of(accessLog));
            // Jetty replaces yyyy_mm_dd in the file name with the current date and starts a new
            // file each day.
            server.setRequestLog(new CustomRequestLog(Path.of(accessLog, "yyyy_mm_dd.request.log").toString(), CustomRequestLog.NCSA_FORMAT));
        }
        String stopTimeout = setting(StandaloneSettings.STOP_TIMEOUT);
        if (stopTimeout != null)
            server.setStopTimeout(Long.parseLong(stopTimeout.trim()));
        // The server is stopped on JVM shutdown, so a killed process still waits for running
        // requests up to the stop timeout.
        server.setStopAtShutdown(true);
        try
        {
            server.start();
        }
        catch (IOException e)
        {
            // the port of the connector that did not open
            String port = null;
            // A connector whose port was taken stays closed. If several are closed, the last one's
            // port is reported.
            for (Connector connector : server.getConnectors())
                if (!((ServerConnector) connector).isOpen())
                    port = Integer.toString(((ServerConnector) connector).getPort());
            // Stopping first closes the connectors that did open, so their ports are released
            // before the error propagates.
            server.stop();
            // The BindException may come directly or as the cause, so both are checked. Other I/O
            // errors are rethrown unchanged.
            if (e instanceof BindException || e.getCause() instanceof BindException)
                throw new InstallerException(StandaloneMessages.format(StandaloneMessages.ERR_PORT_IN_USE, port));
            throw e;
        }
        for (Connector connector : server.getConnectors())
        {
            ServerConnector c = (ServerConnector) connector;
            // getLocalPort reports the port actually bound, which differs from the setting when
            // that is 0. The https connectors are the ones whose first connection factory is SSL.
            log.info("Serving " + (c.getDefaultProtocol().startsWith("SSL") ? "https" : "http") + "://" + c.getHost() + ":" + c.getLocalPort()
                    + setting(StandaloneSettings.CONTEXT_PATH));
        }
        try
        {
            server.join();
        }
        catch (InterruptedException e)
        {
            // stopped by the thread that runs the command
        }
        finally
        {
            // This stop also runs after an interrupt, so the connectors close when the command's
            // thread is interrupted.
            server.stop();
        }
    }

    /**
     * The configured value, under the setting's name or its legacy name, else the parameter given
     * to install, else the declared default.
     */
    private String setting(String name)
    {
        // The legacy name is consulted only when the current name has no value, so a current
        // setting wins over a legacy one.
        String legacy = StandaloneSettings.legacySettingName(name);
        String value = settings.get(name);
        if (value == null && legacy != null)
            value = settings.get(legacy);
        if (value == null)
            value = params.getProperty(name);
        if (value == null)
        {
            ConfigurationSetting declared = StandaloneSettings.settings().get(name);
            Object defaultValue = declared == null ? null : declared.defaultValue();
            // For example, a declared default of ${config.url}/logs with the folder /opt/conf
            // gives /opt/conf/logs.
            value = defaultValue == null ? null : defaultValue.toString().replace("${config.url}", conf.toString());
        }
        return value;
    }

    /**
     * The port setting, or its default when it is not a number (as the settings' check warns).
     */
    private int port(String name)
    {
        try
        {
            // Integer.parseInt throws NumberFormatException on null as well, so both an unset
            // value and text such as 80a fall back to the declared default.
            return Integer.parseInt(setting(name));
        }
        catch (NumberFormatException e)
        {
            return (Integer) StandaloneSettings.settings().get(name).defaultValue();
        }
    }

    private static ServerConnector connector(Server server, String host, int port, SslContextFactory.Server ssl)
    {
        HttpConfiguration http = new HttpConfiguration();
        // handled (and so waited for on stop) before its body arrives
        http.setDelayDispatchUntilContent(false);
        ServerConnector connector;
        if (ssl == null)
            connector = new ServerConnector(server, new HttpConnectionFactory(http));
        else
        {
            // The false argument turns off Jetty's SNI host check, so a client naming a host that
            // the certificate does not cover is still served.
            http.addCustomizer(new SecureRequestCustomizer(false));
            // TLS is unwrapped first, and the plain bytes are handed to the HTTP/1.1 factory named
            // as its next protocol. Putting SSL first also makes it the connector's default
            // protocol, which the startup log line checks.
            connector = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory(http));
        }
        connector.setHost(host);
        connector.setPort(port);
        return connector;
    }

    private static void files(ContextHandlerCollection contexts, String contextPath, String folder)
    {
        if (folder != null && Files.isDirectory(Path.of(folder)))
        {
            ResourceHandler files = new ResourceHandler();
            files.setResourceBase(folder);
            // With listing off, a request for a folder gets no directory listing.
            files.setDirectoriesListed(false);
            ContextHandler context = new ContextHandler(contextPath);
            context.setHandler(files);
            contexts.addHandler(context);
        }
    }

    /**
     * An in-memory key store with the PEM certificate chain and its unencrypted PKCS#8 private key.
     */
    private static SslContextFactory.Server ssl(Path certFile, Path keyFile) throws InstallerException
    {
        Collection<? extends Certificate> chain;
        try
        {
            // generateCertificates reads every certificate in the file, so a PEM holding the
            // server certificate followed by intermediates becomes the whole chain, in file order.
            chain = CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(Files.readAllBytes(certFile)));
        }
        catch (IOException | GeneralSecurityException e)
        {
            throw new InstallerException(StandaloneMessages.format(StandaloneMessages.ERR_READING_CERTIFICATE, certFile, e.getMessage()));
        }
        PrivateKey key = null;
        try
        {
            String pem = new String(Files.readAllBytes(keyFile), StandardCharsets.US_ASCII);
            // An encrypted key cannot be opened here, since no key password is taken, so a PEM
            // whose text mentions ENCRYPTED is refused early.
            if (pem.contains("ENCRYPTED"))
                throw new InstallerException(StandaloneMessages.format(StandaloneMessages.ERR_ENCRYPTED_KEY, keyFile));
            // Removing the BEGIN and END armour lines leaves the base64 body, and the MIME decoder
            // skips its line breaks. Bad base64 throws IllegalArgumentException, which is caught
            // below as a read error.
            byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[^-]+-----", ""));
            // KeyFactory must be told the algorithm, so RSA is tried first, then EC. Content that
            // neither accepts as PKCS#8 leaves key null.
            for (String algorithm : new String[] { "RSA", "EC" })
            {
                try
                {
                    key = KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(der));
                    break;
                }
                catch (GeneralSecurityException e)
                {
                    // try the next algorithm
                }
            }
        }
        catch (IOException | IllegalArgumentException e)
        {
            throw new InstallerException(StandaloneMessages.format(StandaloneMessages.ERR_READING_PRIVATE_KEY, keyFile, e.getMessage()));
        }
        // A key that could not be parsed, or a file with no certificates, both give the
        // invalid-key error naming the key file.
        if (key == null || chain.isEmpty())
            throw new InstallerException(StandaloneMessages.format(StandaloneMessages.ERR_INVALID_KEY, keyFile));
        try
        {
            KeyStore store = KeyStore.getInstance("PKCS12");
            // Loading with a null stream creates an empty store to fill.
            store.load(null, null);
            store.setKeyEntry("standalone", key, KEY_PASSWORD.toCharArray(), chain.toArray(new Certificate[0]));
            SslContextFactory.Server ssl = new SslContextFactory.Server();
            ssl.setKeyStore(store);
            // No separate key password is set, so Jetty opens the entry with the store password.
            // That is why the entry and the store use the same one.
            ssl.setKeyStorePassword(KEY_PASSWORD);
            return ssl;
        }
        catch (IOException | GeneralSecurityException e)
        {
            throw new InstallerException(StandaloneMessages.format(StandaloneMessages.ERR_CREATING_INMEM_JKS, e.getMessage()));
        }
    }

    private final Path conf;
    private final ConfigurationContext context;
    /**
     * Set by execute on each run, and null until then.
     */
    private Configuration settings;
    private final Log log;
    private Properties params;
    private static final String KEY_PASSWORD = "standalone";
}
