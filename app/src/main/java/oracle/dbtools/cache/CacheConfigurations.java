/*
 * Builds four cache settings objects (modules, privileges, validation, host) once, when the class
 * is injected with a Configuration. Each starts from a static default and is overlaid with
 * configuration keys under the "cache.metadata." prefix. Callers read the built objects through
 * plain getters.
 */
package oracle.dbtools.cache;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class CacheConfigurations {

	private final CacheConfiguration privileges;

	private final CacheConfiguration resourceModules;

	private final CacheConfiguration validation;

	private final CacheConfiguration host;

	@Inject
	public CacheConfigurations(Configuration conf) {
		// Each default is turned back into a builder with modify(), then conf() overlays the
		// values found under the given key prefix.
		resourceModules = DEFAULT_MODULES_CONF.modify().conf(conf, _CACHE + "modules").build();
		privileges = DEFAULT_PRIVILEGES_CONF.modify().conf(conf, _CACHE + "privileges").build();
		// enabled(true) is called after conf(), so it is the last setting applied to the
		// validation and host builders, even though their defaults are disabled.
		validation = DEFAULT_VALIDATION_CONF.modify().conf(conf, _CACHE + "validation").enabled(true).build();
		host = DEFAULT_HOST_VALIDATION_CONF.modify().conf(conf, _CACHE + "host").enabled(true).build();

	}

	public CacheConfiguration privileges() {
		return privileges;
	}

	public CacheConfiguration resourceModules() {
		return resourceModules;
	}

	public CacheConfiguration validation() {
		return validation;
	}

	public CacheConfiguration host() {
		return host;
	}


	/**
	 * The modules default starts disabled, with capacity 100, a maximum of 2500 entries, and
	 * entries expiring 15 minutes after being written.
	 */
	private static final CacheConfiguration DEFAULT_MODULES_CONF = new CacheConfiguration.Builder().initialCapacity(100)
			.enabled(false).maximumSize(2500).expireAfterWrite(new TimeDuration(15, TimeUnit.MINUTES)).build();

	/**
	 * The privileges default has a smaller capacity (50), a maximum of 1000 entries and a
	 * 30-minute expiry.
	 */
	private static final CacheConfiguration DEFAULT_PRIVILEGES_CONF = new CacheConfiguration.Builder()
			.initialCapacity(50).enabled(false).maximumSize(1000).expireAfterWrite(new TimeDuration(30, TimeUnit.MINUTES)).build();

	private static final CacheConfiguration DEFAULT_VALIDATION_CONF = new CacheConfiguration.Builder()
			.initialCapacity(10).maximumSize(1000).enabled(false).expireAfterWrite(new TimeDuration(30, TimeUnit.MINUTES))
			.build();

	private static final CacheConfiguration DEFAULT_HOST_VALIDATION_CONF = new CacheConfiguration.Builder()
			.initialCapacity(10).maximumSize(1000).enabled(false).expireAfterWrite(new TimeDuration(30, TimeUnit.MINUTES))
			.build();

	private static final String PRIVILEGES = "cache.metadata.privileges";

	private static final String RESOURCE_MODULES = "cache.metadata.modules";

	private static final String VALIDATION = "cache.metadata.validation";

	private static final String HOST = "cache.metadata.host";

	/**
	 * This prefix is joined to each suffix in the constructor, so "cache.metadata." + "host" gives
	 * the key "cache.metadata.host".
	 */
	private static final String _CACHE = "cache.metadata.";
}
