package oracle.dbtools.jdbc.pools;

import java.util.Optional;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.identifiers.TenantIdentifier;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Finds the settings of one pool.
 */
public interface JDBCPoolLocator {
	/**
	 * The pool's settings, or null when it has none.
	 */
	Configuration conf();

	DataSourceIdentifier id();

	JDBCPoolFilter poolFilter();

	/**
	 * The tenant the pool serves, if it serves one.
	 */
	default Optional<TenantIdentifier> tenant() {
		return Optional.empty();
	}
}
