/*
 * Serves the local pools found under the pools folder as one tenant mapping. Requests with a
 * prefix go to the folder of that name; other requests go to the "default" folder, matched on any
 * path. Each mapping is rebuilt through JDBCTenantMappings on every lookup, while the pools
 * themselves stay in JDBCPoolCache. All collaborators come from LocalDependencies in the
 * constructor.
 */
package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Files;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.jdbc.pools.JDBCTenantMapping;
import oracle.dbtools.jdbc.pools.JDBCTenantMappings;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.db.DatabaseTenantMapping;
import oracle.dbtools.url.mapping.db.DatabaseTenantMappingBase;
import oracle.dbtools.url.mapping.db.DatabaseURLMapping;

public class DefaultLocalTenantMapping extends DatabaseTenantMappingBase {
	
	private final RequestMapper anyPath;
	private final Configuration globalSettings;
	private final LocalResourceModules localModules;
	private final LocalPoolRequestMappers mappers;
	private final Path poolsFolder;
	private final JDBCTenantMappings tenantMappings;
	private final Wallets wallets;
	/**
	 * Name of the pool folder, under the pools folder, that serves requests with no matching
	 * prefix.
	 */
	private final static String DEFAULT_POOL_FOLDER = "default";
	
	DefaultLocalTenantMapping(LocalDependencies deps) {
		super(deps.log());
		this.tenantMappings = deps.tenantMappings();
		this.globalSettings = deps.globalSettings();
		this.poolsFolder = deps.poolsFolder();
		// Prefix pools get mappers from this wrapper; the default pool uses anyPath instead.
		this.mappers = new LocalPoolRequestMappers(deps.log(),deps.databaseURLMappingDependencies().requestMappers);
		this.wallets = deps.wallets();
		this.localModules = deps.localModules();
		this.anyPath = deps.databaseURLMappingDependencies().requestMappers.anyPath();
	}	
	/**
	 * The default pool's mapping, made on each use as a prefix pool's is, so that a pool that
	 * fails fails its own requests only. This is null when there is no "default" folder, and
	 * databaseMapping then returns null. The default pool uses the anyPath mapper, so it matches
	 * any request path.
	 */
	private JDBCTenantMapping defaultPool() {
		JDBCTenantMapping defaultPool = null;
		Path defaultPoolFolder = poolsFolder.resolve(DEFAULT_POOL_FOLDER);
		if(Files.exists(defaultPoolFolder)) {
			LocalPoolLocator locator = locator(defaultPoolFolder);
			// Throws the pool cache's exceptions if the default pool cannot be loaded.
			defaultPool = tenantMappings.mapping(anyPath,locator);
		}
		return defaultPool;
	}
	@Override
	public DatabaseURLMapping databaseMapping() {
		JDBCTenantMapping defaultPool = defaultPool();
		if(defaultPool == null) return null;
		return defaultPool.databaseMapping();
	}
	@Override
	public DatabaseURLMapping resolve(HttpServletRequest request) throws IOException {
		return super.resolve(request);
	}
	@Override
	protected void dispatchSelf(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		// The default pool is looked up again on each dispatch, and may be null when there is no
		// "default" folder.
		super.dispatcher().dispatch(defaultPool(),request,response,chain);
	}
	@Override
	protected Optional<DatabaseTenantMapping> load(String prefix) {
		// A null prefix yields no mapping, which leaves the request to other handling.
		if(prefix != null) {
			Path maybePoolFolder = poolsFolder.resolve(prefix);
			// A prefix maps only when its folder holds pool.xml; folders for which
			// Hostnames.hasHostnames is true are left out here. For example, prefix "sales" maps
			// to the sales folder if sales/pool.xml is a regular file.
			if(isMappable(maybePoolFolder)) {
				JDBCTenantMapping mapping = mapPoolFolder(maybePoolFolder);
				return Optional.of(mapping);
			}
		}
		return Optional.empty();
	}
	private boolean isMappable(Path maybePoolFolder) {
		return LocalPoolLocator.isPoolFolder(maybePoolFolder) && !Hostnames.hasHostnames(maybePoolFolder);
	}
	private LocalPoolLocator locator(Path poolFolder) {
		return new LocalPoolLocator(globalSettings,wallets,localModules,poolFolder);
	}
	private JDBCTenantMapping mapPoolFolder(Path poolFolder) {
		LocalPoolLocator locator = locator(poolFolder);
		RequestMapper mapper = mappers.mapper(poolFolder);
		return tenantMappings.mapping(mapper,locator);
	}
	
}
