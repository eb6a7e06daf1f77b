/*
 * Turns data source identifiers into targets whose pools come from a shared JDBC pool cache.
 * target wraps an identifier with this::pool; pool asks the cache with a Locator, which finds that
 * pool's settings file in the configuration folder and lays it over the global settings.
 * dataSources is a shorthand that builds an identifier from a pool type and name and returns its
 * target's builder.
 */
package oracle.dbtools.url.mapping.db;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.jdbc.pools.JDBCPool;
import oracle.dbtools.jdbc.pools.JDBCPoolCache;
import oracle.dbtools.jdbc.pools.JDBCPoolFilter;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.url.mapping.RequestMappers;

/**
 * Builds database mappings onto the pools of the configuration folder, named by type and name:
 * a PLSQL pool's settings are conf/{name}.xml of the version 2 layout, any other pool's
 * databases/{name}/pool.xml, each over the global settings.
 */
@Provides
@ApplicationScoped
public class DatabaseURLMappings {
	private final DatabaseURLMappingDependencies deps;
	private final JDBCPoolCache pools;
	private final Configuration globalSettings;
	private final Path folder;

	/**
	 * The folder is optional; without it no pool settings file is found.
	 */
	@Inject
	DatabaseURLMappings(DatabaseURLMappingDependencies deps, JDBCPoolCache pools, Configuration globalSettings,
			@Optional @Named("conf-folder") Path folder) {
		this.deps = deps;
		this.pools = pools;
		this.globalSettings = globalSettings;
		this.folder = folder;
	}

	public DataSources dataSources() {
		// Example: type PLSQL with pool "hr" gives an identifier of pool "hr" and type PLSQL, and
		// the builder of its target.
		return (type, pool) -> target(DataSourceIdentifier.builder(pool).poolType(type).build()).modify();
	}

	public RequestMappers requestMappers() {
		return deps.requestMappers;
	}

	public DatabaseURLMapping.Builder builder() {
		return DatabaseURLMapping.builder();
	}

	public DataSourceTarget target(DataSourceIdentifier id) {
		// No pool is looked up here; the target is handed this::pool to ask the cache with.
		return new DataSourceTarget(id, this::pool);
	}

	private JDBCPool pool(DataSourceIdentifier id) {
		// Each call makes a new Locator for the identifier.
		return pools.pool(new Locator(id));
	}

	public interface DataSources {
		DataSourceTarget.Builder builder(PoolType type, String pool);
	}

	private final class Locator implements JDBCPoolLocator {
		private final DataSourceIdentifier id;

		Locator(DataSourceIdentifier id) {
			this.id = id;
		}

		@Override
		public Configuration conf() {
			// Null means no settings for the pool, the same answer as for a missing file.
			if (folder == null) {
				return null;
			}
			// Example: pool "hr" of type PLSQL reads {folder}/conf/hr.xml; of any other type,
			// {folder}/databases/hr/pool.xml.
			Path file = id.poolType() == PoolType.PLSQL ? folder.resolve("conf").resolve(id.pool() + ".xml")
					: folder.resolve("databases").resolve(id.pool()).resolve("pool.xml");
			try {
				// Global settings are added first and the pool file second, so the pool file's
				// values lie over them.
				return Files.isRegularFile(file) ? ConfigurationMap.empty().modify().add(globalSettings).add(ConfigurationMap.read(file)).build() : null;
			} catch (IOException e) {
				// A read failure becomes unchecked, as conf() declares no checked exception.
				throw new IllegalStateException(e);
			}
		}

		@Override
		public DataSourceIdentifier id() {
			return id;
		}

		@Override
		public JDBCPoolFilter poolFilter() {
			// No pool filter applies to pools found this way.
			return JDBCPoolFilter.NONE;
		}
	}
}
