package oracle.dbtools.url.mapping.db;

import java.util.Optional;

import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;

/**
 * Finds the databases of tenants; by default it knows none.
 */
public interface JDBCDataSourceLoader {
	default Optional<JDBCDataSource> dataSource(TenantMappingIdentifier id) {
		return Optional.empty();
	}

	default Optional<JDBCDataSource> defaultDataSource() {
		return Optional.empty();
	}
}
