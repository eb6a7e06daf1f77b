/*
 * Gathers the injected collaborators that the local pool classes need and hands them out through
 * package-private getters. The pools folder is derived from the optional configuration folder. The
 * log comes from the URL mapping dependencies rather than from a separate injection.
 */
package oracle.dbtools.jdbc.pools.local;

import java.nio.file.Path;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.jdbc.pools.JDBCTenantMappings;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.db.DatabaseURLMappingDependencies;

@Provides
public class LocalDependencies {
	private final DatabaseURLMappingDependencies deps;
	private final Configuration globalSettings;
	private final LocalResourceModules localModules;
	private final Path poolsFolder;
	private final JDBCTenantMappings tenantMappings;
	private final Wallets wallets;
	
	/**
	 * Subfolder of the configuration folder that holds one folder per pool.
	 */
	final static String JDBC_POOLS_FOLDER = "databases/"; 
	
	@Inject
	public LocalDependencies(DatabaseURLMappingDependencies deps,Configuration globalSettings,@Named("conf-folder") @Optional Path confFolder,JDBCTenantMappings tenantMappings,Wallets wallets,LocalResourceModules localModules) {
		this.deps = deps;
		this.globalSettings = globalSettings;
		// With no configuration folder injected the pools folder is null, and
		// LocalTenantMappingLoader then sets up no local mappings; for example, a configuration
		// folder "conf" gives "conf/databases".
		this.poolsFolder = confFolder == null ? null : confFolder.resolve(JDBC_POOLS_FOLDER);
		this.tenantMappings = tenantMappings;
		this.wallets = wallets;
		this.localModules = localModules;
	}

	DatabaseURLMappingDependencies databaseURLMappingDependencies() {
		return deps;
	}

	Configuration globalSettings() {
		return globalSettings;
	}

	LocalResourceModules localModules() {
		return localModules;
	}

	Log log() {
		return deps.log;
	}
	Path poolsFolder() {
		return poolsFolder;
	}
	JDBCTenantMappings tenantMappings() {
		return tenantMappings;
	}
	Wallets wallets() {
		return wallets;
	}

}
