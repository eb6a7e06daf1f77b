/*
 * Binds a request mapper to one JDBCPool through a schema target, and prints as the mapper and the
 * pool's unique name.
 */
package oracle.dbtools.jdbc.pools;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.db.DatabaseURLMapping;
import oracle.dbtools.url.mapping.db.DatabaseURLMappingDependencies;
import oracle.dbtools.url.mapping.db.targets.SchemaTarget;

/**
 * Maps the requests of a mapper to a pool, as its user.
 */
public class JDBCPoolURLMapping extends DatabaseURLMapping {
	private final JDBCPool pool;

	public JDBCPoolURLMapping(DatabaseURLMappingDependencies deps, RequestMapper mapper, DataSourceIdentifier id, JDBCPool pool) {
		// The lambda ignores its argument and returns this same pool for every lookup of the id.
		super(mapper, new SchemaTarget(new DataSourceTarget(id, any -> pool), null));
		this.pool = pool;
	}

	@Override
	public String toString() {
		return mapper() + " -> " + pool;
	}
}
