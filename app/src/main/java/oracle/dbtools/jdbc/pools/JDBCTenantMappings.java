/*
 * Builds tenant mappings and JDBC data sources on top of the shared JDBCPoolCache. A mapping is
 * made by fetching the pool for a locator, wrapping it in a JDBCPoolURLMapping with the request
 * mapper, and then wrapping that in a JDBCTenantMapping for the locator's tenant. The host-based
 * overload first picks the request mapper for the identifier's host.
 */
package oracle.dbtools.jdbc.pools;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.db.DatabaseTenantMappingBase;
import oracle.dbtools.url.mapping.db.DatabaseURLMappingDependencies;
import oracle.dbtools.url.mapping.db.JDBCDataSourceImpl;
import oracle.dbtools.url.mapping.tenant.TenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;

@Provides
@ApplicationScoped
public class JDBCTenantMappings {
	private final DatabaseURLMappingDependencies deps;
	private final JDBCPoolCache poolCache;

	@Inject
	public JDBCTenantMappings(DatabaseURLMappingDependencies deps,JDBCPoolCache poolCache) {
		this.deps = deps;
		this.poolCache = poolCache;
	}
	
	/**
	 * Works only on DatabaseTenantMappingBase mappings, building a data source from the mapping's
	 * target and the authenticated schemas; any other mapping type throws
	 * IllegalArgumentException.
	 */
	public JDBCDataSource dataSource(TenantMapping mapping) {
		if (mapping instanceof DatabaseTenantMappingBase) {
			return new JDBCDataSourceImpl(((DatabaseTenantMappingBase) mapping).target(),deps.authenticatedSchemas);
		}
		throw new IllegalArgumentException();
	}
	public JDBCTenantMapping mapping(RequestMapper mapper,JDBCPoolLocator locator) {
		// May throw the pool cache's configuration exceptions when the pool is missing, failed or
		// unreadable.
		JDBCPool pool = poolCache.pool(locator);
		JDBCPoolURLMapping target = new JDBCPoolURLMapping(deps,mapper,locator.id(),pool);
		// A locator without a tenant gives a null tenant.
		return new JDBCTenantMapping(deps.log,locator.tenant().orElse(null),target,true);
	}
	public JDBCTenantMapping mapping(TenantMappingIdentifier id,JDBCPoolLocator locator) {
		String host = id.host();
		RequestMapper mapper = deps.requestMappers.host(host);
		return mapping(mapper,locator);
	}
	
}
