/*
 * Wraps a pool's URL mapping for one tenant and passes the log and active flag to the superclass.
 */
package oracle.dbtools.jdbc.pools;

import oracle.dbtools.common.identifiers.TenantIdentifier;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.db.DatabaseTenantMapping;

/**
 * The mapping of a tenant's requests to its pool.
 */
public class JDBCTenantMapping extends DatabaseTenantMapping {
	private final TenantIdentifier tenant;

	public JDBCTenantMapping(Log log, TenantIdentifier tenant, JDBCPoolURLMapping mapping, boolean active) {
		super(log, mapping, active);
		this.tenant = tenant;
	}

	@Override
	public String toString() {
		// With a tenant the text reads "tenant: mapping"; without one, only the superclass's text.
		return tenant == null ? super.toString() : tenant + ": " + super.toString();
	}
}
