/*
 * Servlet context listener that creates the ApplicationContext when the web application starts and
 * closes it when the application stops. The initialized flag makes only the first
 * contextInitialized call do work and lets contextDestroyed act only after that. Each
 * WebApplicationLifeCycle is started after the application context exists and is shut down before
 * it closes. log(ctx) picks the best available log for reporting failures, and each failure is
 * logged and rethrown.
 */
package oracle.dbtools.entrypoint;

import java.io.IOException;
import java.time.Clock;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.common.timing.Clocks;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;

public class WebApplicationEntryPoint implements ServletContextListener {

	public void contextDestroyed(ServletContextEvent sce) {
		final ServletContext ctx = sce.getServletContext();
		final Log log = log(ctx);
		
		// Web lifecycles are shut down in the same order they were started, before the application
		// context is closed, which is closed even when one of them fails.
		if (initialized) {
			try {
				final ApplicationContext app = (ApplicationContext) ctx.getAttribute(ApplicationContext.APPLICATION_CONTEXT);
				final TypeQualifier<WebApplicationLifeCycle> provides = TypeQualifier.provides(WebApplicationLifeCycle.class);
				final Iterable<WebApplicationLifeCycle> webAppLifeCycles = app.services().acquireAll(provides, true);
				try {
					for (WebApplicationLifeCycle webAppLifeCycle : webAppLifeCycles) {
						webAppLifeCycle.shutdown(ctx);
					}
				} finally {
					Closeables.close(app);
				}
			} catch (final RuntimeException e) {
		        log.warning(e);
		        throw e;
			}
		}
	}

	public void contextInitialized(ServletContextEvent sce) {
		final ServletContext ctx = sce.getServletContext();
		final Log log = log(ctx);
		// The flag is set before the work, so an initialization that throws is not retried by a
		// later call, and contextDestroyed will still try to tear down.
		if (!initialized) {
            this.initialized = true;
			try {
				final ApplicationContext app = ApplicationContext.using(ctx);
                // Logging after startup uses the application scope's Log, not the one chosen
                // before the context existed.
                final Log appLog = app.services().acquire(Log.class);
                final TypeQualifier<WebApplicationLifeCycle> provides = TypeQualifier.provides(WebApplicationLifeCycle.class);
                final Iterable<WebApplicationLifeCycle> webAppLifeCycles = app.services().acquireAll(provides, true);
                for (WebApplicationLifeCycle webAppLifeCycle : webAppLifeCycles) {
					webAppLifeCycle.startup(ctx);
				}
				String serverInfo = ctx.getServerInfo();
				StringBuilder msg = new StringBuilder();
                final String productName = Version.INSTANCE.getProductName();
                msg.append(productName).append(" initialized\n").append(productName).append(" version : ")
                .append(Version.INSTANCE.getVersion()).append("\n").append(productName)
						.append(" server info: ").append(serverInfo).append("\n");
                if (appLog.isLoggable(Log.INFO)) {
                    appLog.info(msg.toString());
                }
			} catch (final RuntimeException e) {
		        log.severe(e);
				throw e;
        } catch (final IOException e) {
            log.severe(e);
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The log is chosen in this order: the application context's Log, then an explicit Log
     * instance, then a LogPipe over an explicit LogSink using an explicit Clock or the default
     * clock, then the fallback log.
     */
    private Log log(ServletContext ctx) {
        final ApplicationContext app = (ApplicationContext) ctx.getAttribute(ApplicationContext.APPLICATION_CONTEXT);
        if (app == null) {
            final Instances explicitInstances = (Instances) ctx.getAttribute(ApplicationContext.INJECTABLE_INSTANCES);
            if (explicitInstances != null) {
                final InstanceProvider<Log> logProvider = explicitInstances.select(Log.class);
                if (logProvider.isAvailable()) {
                    return logProvider.get();
                }
                final Clock clock = select(ctx, Clock.class, Clocks.defaultClock());
                final InstanceProvider<LogSink> sinkProvider = explicitInstances.select(LogSink.class);
                if (sinkProvider.isAvailable()) {
                    final LogSink sink = sinkProvider.get();
                    return new LogPipe(clock, sink);
                }
            }
            return FallbackLog.log();
        }
        return app.services().acquire(Log.class);
    }

    /**
     * Only called when the INJECTABLE_INSTANCES attribute is present, since it is not null-checked
     * here.
     */
    private <T> T select(ServletContext ctx, Class<T> type, T defaultValue) {
        final Instances explicitInstances = (Instances) ctx.getAttribute(ApplicationContext.INJECTABLE_INSTANCES);
        final InstanceProvider<T> provider = explicitInstances.select(type);
        return provider.isAvailable() ? provider.get() : defaultValue;
    }

	/**
	 * Volatile so a destroy running on another thread sees the value set by initialization.
	 */
	private volatile boolean initialized = false;
}
