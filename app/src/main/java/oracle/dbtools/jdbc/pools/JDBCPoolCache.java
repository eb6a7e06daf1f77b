/*
 * Hands out JDBC pools from a refreshable cache and turns a failed or missing pool into the
 * matching exception. The constructor chains a DatabasePoolLoader into a JDBCPoolLoader and hands
 * that to RefreshablePoolDataSources along with the injected invalid-pool timeout. pool looks a
 * pool up by its locator and maps its errors. For a versioned configuration it also compares
 * entity versions, and drops and reloads a pool whose version differs. shutdown closes the whole
 * cache, and startup does nothing.
 */
package oracle.dbtools.jdbc.pools;

import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.config.db.ConfiguredPoolDataSourceImplLoader;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.DataSourceValidity;
import oracle.dbtools.common.config.db.DatabaseConstants;
import oracle.dbtools.common.config.db.DatabasePoolLoader;
import oracle.dbtools.common.config.db.RefreshablePoolDataSources;
import oracle.dbtools.common.functions.MaybeValid;
import oracle.dbtools.common.headers.HttpEntityVersion;
import oracle.dbtools.common.jdbc.ConnectionPoolConfigurationException;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.ConnectionPoolExceptions;
import oracle.dbtools.common.timing.TimingClock;
import oracle.dbtools.conf.VersionedConfiguration;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@ApplicationScoped
@Provides({ JDBCPoolCache.class, Lifecycle.class,DataSourceValidity.class })
@Priority(Integer.MAX_VALUE - 3)
public class JDBCPoolCache implements Lifecycle,DataSourceValidity {
	// Holds every pool this class gives out, keyed through the locator's identifier; destroy and
	// close act on it.
	private final RefreshablePoolDataSources<JDBCPool> pools;

	// Declares the invalid-pool timeout setting with a default of fifteen minutes.
	@Named(DatabaseConstants.DB_INVALID_POOL_TIMEOUT)
	private static final ConfigurationSetting INVALID_POOL_TIMEOUT = ConfigurationSetting.setting(TimeDuration.valueOf("15m"));
	
	@Inject
	public JDBCPoolCache(Log log,TimingClock clock,ConfiguredPoolDataSourceImplLoader loader,
			@Named("db.invalidPoolTimeout") TimeDuration errorDuration) {
		
		DatabasePoolLoader poolLoader = new DatabasePoolLoader(log,clock,loader);
		JDBCPoolLoader jdbcPoolLoader = new JDBCPoolLoader(poolLoader);
		// The injected duration goes to the cache as its error duration; the loaders built above
		// are used only through it.
		pools = new RefreshablePoolDataSources<JDBCPool>(clock,jdbcPoolLoader,errorDuration);
	}
	
	public JDBCPool pool(JDBCPoolLocator poolLocator) throws ConnectionPoolConfigurationException {
		DataSourceIdentifier poolIdentifier = poolLocator.id().poolIdentifier();
		Configuration conf = poolLocator.conf();
		
		MaybeValid<JDBCPool> pool = pools.pool(poolLocator);
		// MaybeValid gives three cases: a stored error (INVALID), no configuration (NOT_PRESENT),
		// or a pool, which the default branch handles.
		switch (pool.validity()) {
		case INVALID:
			Throwable cause = pool.error();
			// A pool exception is rethrown unchanged, so its own identifier and message reach the
			// caller.
			if (cause instanceof ConnectionPoolException) {
				throw (ConnectionPoolException) cause;
			}
			// An IllegalStateException is unwrapped one level; if it wraps a SQLException, that
			// cause is reported as a pool error for this identifier and configuration, and
			// otherwise the whole exception becomes an internal server error.
			if (cause instanceof IllegalStateException) {
				Throwable rootCause = cause.getCause();
				if (rootCause instanceof SQLException) {
					throw ConnectionPoolExceptions.from(poolIdentifier, conf, rootCause);
				}
				throw new InternalServerException(cause, new Reason[0]);
			}
			if (cause instanceof SQLException) {
				throw ConnectionPoolExceptions.from(poolIdentifier, conf, cause);
			}
			throw new InternalServerException(cause, new Reason[0]);
		case NOT_PRESENT:
			throw ConnectionPoolExceptions.configurationDoesNotExist(poolIdentifier);
		default:
			JDBCPool jdbcPool = pool.get();
			if (conf instanceof VersionedConfiguration) {
				HttpEntityVersion expectedVersion = ((VersionedConfiguration) conf).entityVersion();
				HttpEntityVersion currentPoolVersion = jdbcPool.conf().entityVersion();
				// If either the requested configuration or the cached pool has no entity version,
				// there is nothing to compare, so the cached pool is returned as is.
				if (HttpEntityVersion.NO_VERSION.matches(expectedVersion)
				|| HttpEntityVersion.NO_VERSION.matches(currentPoolVersion)) {
					return pool.get();
				}
				if (expectedVersion.matches(currentPoolVersion)) {
					return jdbcPool;
				}
				// stale pool version: discard it and load it again
				pools.destroy(poolIdentifier);
				// After the destroy, this repeated lookup loads a fresh pool and runs the same
				// checks; it returns only at a match, an unversioned side or a non-versioned
				// configuration, and throws otherwise.
				return pool(poolLocator);
			}
			// Configurations that carry no version are never checked for staleness.
			return pool.get();
		}
	}
	
	@Override
	public void shutdown() {
		// Closing the cache ends every pool it holds; any pool requested after this goes through
		// the closed cache.
		pools.close();
	}

	@Override
	public void startup() {
	}

	@Override
	public MaybeValid<DataSourceIdentifier> validity(DataSourceIdentifier id) {
		if(!id.poolType().isLegacy()) return null;
		return null;
	}
}
