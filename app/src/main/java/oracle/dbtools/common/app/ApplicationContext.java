/*
 * Builds the application-scoped service container from a configuration context and runs the
 * registered application lifecycles against it. Both the public constructor and the servlet path
 * resolve the global settings and put the configuration folder or URI, the wallet, the secrets
 * folder, the locale defaults and the configuration setting values into a Services.Builder. They
 * then build the "Application Scope" services and call startup on each ApplicationLifeCycle, while
 * close calls shutdown in reverse and then closes the services. The servlet path takes explicit
 * service types and instances from servlet context attributes when present, otherwise discovers
 * services through the class loader, and stores the finished context under APPLICATION_CONTEXT.
 */
package oracle.dbtools.common.app;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.ServletContext;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.di.ServiceSet;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.locale.LocalePreference;
import oracle.dbtools.common.uri.ContextPath;
import oracle.dbtools.common.uri.ContextPaths;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.ConfigurationSettings;
import oracle.dbtools.entrypoint.EntryPointSink;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/** All
 * <pre>
 * application scoped instances
 * will be obtainable by services().acquire
 * services of any type
 * </pre>
 */
public class ApplicationContext implements Closeable {
	/**
	 * Assigned once in the constructor before any lifecycle starts, and closed by close() after
	 * every shutdown attempt.
	 */
	private final Services services;

	public ApplicationContext(ConfigurationContext configurationContext, Services.Builder services) {
		// The arguments are evaluated left to right: global settings are read first, and a read
		// failure is fatal only for a REMOTE context. The configuration folder or URI, wallet,
		// context and secrets folder are then registered on the builder.
		this(conf(FallbackLog.log(), configurationContext), withConfigurationContext(configurationContext, services));
	}

	/**
	 * The locale defaults are set before the setting values are injected and the scope is built,
	 * so they are part of the built scope; lifecycles start only after this.services is assigned,
	 * so a lifecycle calling services() on the passed context sees the finished scope.
	 */
	private ApplicationContext(Configuration conf, Services.Builder services) {		
		final Log log = FallbackLog.log();
		final ConfigurationSettings settings = new ConfigurationSettings(log, conf);
		services.set(Locale.class, Locale.getDefault());
		services.set(LocalePreference.class, LocalePreference.DEFAULT);
		final Services.Builder withConfigurationSettingValues = settings.inject(services);
		this.services = withConfigurationSettingValues.build("Application Scope");
		final Iterable<ApplicationLifeCycle> lifeCycles = this.services.acquireAll(APPLICATION_LIFECYCLE, true);
		for (ApplicationLifeCycle lifeCycle : lifeCycles) {
			lifeCycle.startup(this);
		}
	}

	@Override
	public void close() throws IOException {
		// The lifecycles are copied into a list so they can be walked backwards: the one started
		// last is shut down first. services.close() runs after the shutdowns, even when one throws.
		final List<ApplicationLifeCycle> all = new ArrayList<ApplicationLifeCycle>();
		final Iterable<ApplicationLifeCycle> lifeCycles = services.acquireAll(APPLICATION_LIFECYCLE, true);
		Iterables.add(all, lifeCycles);
		try {
			// A shutdown that throws stops the loop, so lifecycles earlier in the list are not
			// shut down in that case.
			for (ListIterator<ApplicationLifeCycle> iter = all.listIterator(all.size()); iter.hasPrevious();) {
				final ApplicationLifeCycle lifeCycle = iter.previous();
				lifeCycle.shutdown(this);
			}
		} finally {
			services.close();
		}
	}

	public Services services() {
		return services;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("ApplicationContext [services=");
		builder.append(services);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * The returned builder knows only the service types that ServiceSet.load finds through the
	 * class loader; no instances are set on it yet.
	 */
	public static Services.Builder using(ClassLoader classLoader) {
        final ServiceSet services = ServiceSet.load(classLoader);
		return Services.builder().services(services);
	}

	/**
	 * Creates the application context for the given servlet context and stores it in the
	 * {@link #APPLICATION_CONTEXT} attribute.
	 * @param context {@link ServletContext}
	 * @return  handle to ApplicationContext
	 * @throws IOException
	 */
	public static ApplicationContext using(ServletContext context) throws IOException {
		// When the INJECTABLE_SERVICES attribute is present it replaces class-loader discovery
		// with that explicit list of service types.
		@SuppressWarnings("unchecked")
		Iterable<Class<?>> explicitServices = (Iterable<Class<?>>) context.getAttribute(INJECTABLE_SERVICES);
        Services.Builder scope = explicitServices == null ? using(context.getClassLoader()) : using(explicitServices);
        scope.set(Level.class, Level.INFO);
		Instances explicitInstances = (Instances) context.getAttribute(INJECTABLE_INSTANCES);
		ConfigurationContext injected = null;
        // Without explicit instances, the JVM system state with the real System.err and System.out
        // and an empty argument array is injected. Otherwise each entry is copied into the scope:
        // a multi-valued provider adds each instance, a single one is set. A single
        // ConfigurationContext also gets the resource templates default and is remembered so it
        // becomes the configuration below.
        if (explicitInstances == null) {
            final SystemState system =
                    SystemState.getInstance().modify().err(System.err).out(System.out).args(NO_ARGS).build();
            EntryPointSink.using(system).inject(scope);
        } else {
			for (Map.Entry<TypeQualifier<?>, InstanceProvider<?>> entry : explicitInstances.entries()) {
                final TypeQualifier<?> typeQualifier = entry.getKey();
				final InstanceProvider<?> provider = entry.getValue();
				if (provider.hasMultiple()) {
                    for (Object instance : provider) {
                        scope.add(typeQualifier, instance);
                    }
				} else {
                    Object instance = provider.get();
					if (PROVIDES_CONFIGURATION_CONTEXT.equals(typeQualifier)) {
						injected = enableResourceTemplates((ConfigurationContext) instance);
						scope.set(typeQualifier, injected);
					} else {
						scope.set(typeQualifier, instance);
					}
				}
			}
		}
		final ContextPath contextPath = ContextPaths.instance().contextPath(context);
		scope.set(ContextPath.class, contextPath);
		scope.set(ServletContext.class, context);

        // The attribute is set only after the constructor returns, so lifecycles running during
        // startup cannot find this context through the servlet context attribute.
        final ConfigurationContext conf = injected == null ? configurationContext(context) : injected;
		ApplicationContext app = new ApplicationContext(conf, scope);
		context.setAttribute(APPLICATION_CONTEXT, app);
		return app;
	}
	/**
	 * A REMOTE configuration that cannot be read aborts construction with IllegalStateException;
	 * in any other state the error is logged as severe and an empty configuration is used, so
	 * startup continues.
	 */
	private static Configuration conf(final Log log, ConfigurationContext configurationContext) {
		try {
            return configurationContext.globalSettings();
		} catch (IOException e) {
			switch (configurationContext.state()) {
			case REMOTE:
				throw new IllegalStateException(e);
			default:
		        log.severe(e);
				return ConfigurationMap.empty();
			}
		}
	}
	/**
	 * An explicit ConfigurationContext instance is returned as it is, without the resource
	 * templates default. Otherwise a context is built from the servlet context and the system
	 * properties, with an explicit Wallet if one is available and null if not.
	 */
	private static ConfigurationContext configurationContext(ServletContext context) throws IOException {
		Wallet wallet = null;
		final Instances explicitInstances = (Instances) context.getAttribute(INJECTABLE_INSTANCES);
		if (explicitInstances != null) {
			final InstanceProvider<ConfigurationContext> existing = explicitInstances.select(ConfigurationContext.class);
			if (existing.isAvailable()) {
				return existing.get();
			}
            wallet = explicitInstances.select(Wallet.class).getOrNull();
		}
        final Properties props = System.getProperties();
        return enableResourceTemplates(ConfigurationContext.builder().wallet(wallet).using(context, props)
                .build());
	}

	/** If not already configured, enable resource templates only when the configuration folder exists.
	 */
	private static ConfigurationContext enableResourceTemplates(final ConfigurationContext conf) throws IOException {
		final Configuration settings = conf.globalSettings();
		final String existing = settings.get("resource.templates.enabled");
		if (existing == null) {
			boolean enableResourceTemplates = false;
			// With the setting absent, an existing folder gives the override "true" and a null or
			// missing folder gives "false"; a setting that is already present, even "false", is
			// returned unchanged.
			if (conf.folder() != null && Files.exists(conf.folder())) {
				enableResourceTemplates = true;
			}
            return conf.modify()
                       .override("resource.templates.enabled", Boolean.toString(enableResourceTemplates))
                       .build();
		}
		return conf;
	}

	/**
	 * The secrets-folder value is resolved through the configuration folder's file system and is
	 * registered under the named qualifier only when that path exists; a failure to read the
	 * settings is logged at fine level and otherwise ignored.
	 */
	private static void injectSecrets(ConfigurationContext configurationContext, Services.Builder services) {
		try {
            final Configuration conf = configurationContext.globalSettings();
            final String secrets = conf.get("secrets-folder");
            if (secrets != null) {
                final Path secretsPath = configurationContext.folder().getFileSystem().getPath(secrets);
				if (Files.exists(secretsPath)) {
                    services.set(TypeQualifier.named(Path.class, "secrets-folder"), secretsPath);
				}
			}
		} catch (IOException e) {
		 configurationContext.log().fine(e);
		}
	}

	private static Services.Builder using(Iterable<Class<?>> services) {
        final ServiceSet serviceSet = ServiceSet.types(services);
        return Services.builder().services(serviceSet);
	}

	/**
	 * A REMOTE context registers its URI under conf-uri, and LEGACY and LOCAL register the folder
	 * under conf-folder; other states register neither. If either argument is null, the builder is
	 * returned untouched.
	 */
	private static Services.Builder withConfigurationContext(final ConfigurationContext configurationContext, Services.Builder services) {
		if (configurationContext != null && services != null) {
			switch (configurationContext.state()) {
			case REMOTE:
                final URI configurationURI = configurationContext.uri();
				services.set(NAMED_CONFIGURATION_URI, configurationURI);
				break;
			case LEGACY:
			case LOCAL:
                final Path configurationFolder = configurationContext.folder();
                services.set(ApplicationContext.NAMED_CONFIGURATION_FOLDER, configurationFolder);
				break;
			default:
			}
			final Wallet wallet = configurationContext.wallet();
            if (wallet != null) {
                services.set(Wallet.class, wallet);
            }
            services.set(ConfigurationContext.class, configurationContext);
			injectSecrets(configurationContext, services);
		}
		return services;
	}

	/**
	 * Servlet context attribute that holds the created ApplicationContext; its name is this
	 * class's fully qualified name.
	 */
	public static final String APPLICATION_CONTEXT = ApplicationContext.class.getName();
	/**
	 * Servlet context attribute read for explicit Instances; it also supplies the log, clock and
	 * sink to the entry point.
	 */
	public static final String INJECTABLE_INSTANCES = "application.context.injectable.instances";
	public static final String INJECTABLE_SERVICES = "application.context.injectable.services";

    static final TypeQualifier<Path> NAMED_CONFIGURATION_FOLDER = TypeQualifier.named(Path.class, "conf-folder");
    private static final TypeQualifier<ApplicationLifeCycle> APPLICATION_LIFECYCLE =
            TypeQualifier.provides(ApplicationLifeCycle.class);
    private static final TypeQualifier<URI> NAMED_CONFIGURATION_URI = TypeQualifier.named(URI.class, "conf-uri");
    private static final String[] NO_ARGS = new String[0];
	private static final TypeQualifier<ConfigurationContext> PROVIDES_CONFIGURATION_CONTEXT =
            TypeQualifier.provides(ConfigurationContext.class);

    /**
     * build passes conf and services straight to the private constructor, so the configuration
     * folder, wallet and secrets steps of the public constructor are skipped. services must be set
     * before build because the constructor calls set on it.
     */
    public static class Builder {
		public ApplicationContext build() {
            return new ApplicationContext(conf, services);
		}

		public Builder conf(Configuration conf) {
            this.conf = conf;
			return this;
		}

		public Builder services(Services.Builder services) {
            this.services = services;
			return this;
		}

		private Configuration conf;
		private Services.Builder services;
	}
}
