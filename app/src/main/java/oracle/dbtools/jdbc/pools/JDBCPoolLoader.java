/*
 * Turns a pool locator into a JDBCPool. The locator's settings and id go to DatabasePoolLoader,
 * which builds the pool configuration and then the pool data source from it.
 */
package oracle.dbtools.jdbc.pools;

import java.sql.SQLException;

import oracle.dbtools.common.config.db.DatabasePoolConfiguration;
import oracle.dbtools.common.config.db.DatabasePoolLoader;
import oracle.dbtools.common.config.db.RefreshablePoolDataSources;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Loads the pool of a locator's settings.
 */
public class JDBCPoolLoader implements RefreshablePoolDataSources.Loader<JDBCPool> {
	private final DatabasePoolLoader loader;

	public JDBCPoolLoader(DatabasePoolLoader loader) {
		this.loader = loader;
	}

	@Override
	public JDBCPool load(JDBCPoolLocator locator) throws SQLException {
		Configuration settings = locator.conf();
		// A locator without settings gives null rather than an error, so callers must check the
		// result.
		if (settings == null) {
			return null;
		}
		DatabasePoolConfiguration conf = loader.configuration(locator.id(), settings);
		return new JDBCPool(conf, loader.pool(conf));
	}
}
