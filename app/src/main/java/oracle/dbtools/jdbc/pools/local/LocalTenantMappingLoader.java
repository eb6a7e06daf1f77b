/*
 * Supplies tenant mappings and JDBC data sources for the local pools folder. The constructor
 * builds the default mapping and the host-based LocalTenants once, and only when the pools folder
 * exists. load maps a host to its pool locator and falls back to the default mapping. dataSource
 * goes through load, while defaultDataSource uses the default mapping directly.
 */
package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import javax.inject.Inject;

import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.db.JDBCDataSourceLoader;
import oracle.dbtools.url.mapping.tenant.TenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;
import oracle.dbtools.url.mapping.tenant.TenantMappingLoader;

@Provides
@ApplicationScoped
@Priority(1000)
public class LocalTenantMappingLoader implements TenantMappingLoader,JDBCDataSourceLoader {

	private final Optional<TenantMapping> defaultMapping;
	private final LocalDependencies deps;
	private final Optional<LocalTenants> localTenants;
	
	@Inject
	LocalTenantMappingLoader(LocalDependencies deps) {
		Optional<TenantMapping> defaultMapping = Optional.empty();
		Optional<LocalTenants> localTenants = Optional.empty();
		Path poolsFolder = deps.poolsFolder();
		// Any failure is logged as severe rather than thrown. If LocalTenants.from is the step
		// that fails, the default mapping built just before it is kept and the host-based tenants
		// stay empty.
		if(poolsFolder != null && Files.exists(poolsFolder)) {
			try {
				defaultMapping = Optional.of(new DefaultLocalTenantMapping(deps));
				localTenants = Optional.ofNullable(LocalTenants.from(deps));
			}
			catch(Throwable t) {
				deps.log().severe(t);
			}
		} 
		this.defaultMapping = defaultMapping;
		this.localTenants = localTenants;
		this.deps = deps;
	}
	@Override
	public Optional<JDBCDataSource> dataSource(TenantMappingIdentifier id) {
		// Host lookups need LocalTenants; without them no data source is given for any identifier.
		// An IOException from load is logged as a warning and treated as no match.
		if (this.localTenants.isPresent()) {
			try {
				return load(id).map(deps.tenantMappings()::dataSource);
			} catch (IOException e) {
				deps.log().warning(e);
				return Optional.empty();
			}
		}
		return Optional.empty();
	}
	@Override
	public Optional<JDBCDataSource> defaultDataSource() {
		return defaultMapping.map(deps.tenantMappings()::dataSource);
	}
	@Override
	public Optional<TenantMapping> load(TenantMappingIdentifier id) throws IOException {
		if(this.localTenants.isPresent()) {
			LocalTenants localTenants = this.localTenants.get();
			String host = id.host();
			JDBCPoolLocator locator = localTenants.locator(host);
			// A host with no locator of its own falls through to the default mapping, which may
			// itself be empty.
			if(locator != null) {
				RequestMapper mapper = deps.databaseURLMappingDependencies().requestMappers.host(host);
				return Optional.of(deps.tenantMappings().mapping(mapper,locator));
			}	
		} 
		return defaultMapping;
	}
}
