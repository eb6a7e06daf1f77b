/*
 * Locates one local pool by its folder: the pool's identifier comes from the folder name, and its
 * configuration comes from the folder's pool.xml. conf() is served through an AtomicLoader around
 * the nested ConfigurationLoader. That loader reads pool.xml, merges it over the global settings,
 * reads the folder's wallet and wraps the result in LocalPoolConfiguration. The static
 * isPoolFolder test, which checks that pool.xml is a regular file, is what callers use to decide
 * whether a folder is a pool.
 */
package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.util.AtomicLoader;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.jdbc.pools.JDBCPoolFilter;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.plugin.api.conf.Configuration;

public class LocalPoolLocator implements JDBCPoolLocator {
	
	private final AtomicLoader<Configuration> conf;
	private final transient DataSourceIdentifier id;
	private final ConfigurationLoader loader;
	private final transient LocalResourceModules localModules;
	private final Path poolFolder;
	
	private final static String POOL_CONF_FILE = "pool.xml";
	
	LocalPoolLocator(Configuration globalSettings,Wallets wallets,LocalResourceModules localModules,Path poolFolder) {
		this.localModules = localModules;
		this.poolFolder = poolFolder;
		// The name is lowercased, so the folders "Sales" and "sales" give the same identifier
		// "sales".
		String poolName = poolFolder.getFileName().toString().toLowerCase();
		this.id = DataSourceIdentifier
			.builder(poolName)
			.poolType(PoolType.LOCAL)
			.build()
		;
		this.loader = new ConfigurationLoader(wallets,poolFolder,globalSettings);
		// Configuration reading is put off until conf() is first called; read failures surface
		// through the AtomicLoader at that point.
		this.conf = new AtomicLoader<Configuration>(this.loader);
	}
	@Override
	public Configuration conf() {
		return conf.get();
	}
	@Override
	public DataSourceIdentifier id() {
		return id;
	}
	public boolean isPoolFolder() {
		return isPoolFolder(poolFolder);
	}
	@Override
	public JDBCPoolFilter poolFilter() {
		// Without local modules the pool has no filter (JDBCPoolFilter.NONE).
		return localModules == null ? JDBCPoolFilter.NONE : localModules.filter(poolFolder);
	}
	@Override
	public String toString() {
		return "LocalPoolLocator [id=" + id + ", poolFolder=" + poolFolder + "]";
	}

	static boolean isPoolFolder(Path path) {
		Path ucpConfigurationFile = path.resolve(POOL_CONF_FILE);
		return Files.isRegularFile(ucpConfigurationFile);
	}
	/**
	 * The builder is cleared and then filled with the global settings first and the pool's own
	 * settings after them.
	 */
	private static ConfigurationMap merge(Configuration globalSettings,ConfigurationMap conf) {
		return conf.modify()
			.clear()
			.add(globalSettings)
			.add(conf)
			.build()
		;
	}
	
	private final static class ConfigurationLoader implements Callable<Configuration> {
		
		private final Configuration globalSettings;
		private final Path poolFolder;
		private final Wallets wallets;
		
		private ConfigurationLoader(Wallets wallets,Path poolFolder,Configuration globalSettings) {
			this.wallets = wallets;
			this.poolFolder = poolFolder;
			this.globalSettings = globalSettings;
		}
		@Override
		public Configuration call() throws IOException {
			Path ucpConfigurationFile = poolFolder.resolve(POOL_CONF_FILE);
			// Throws IOException when pool.xml cannot be read.
			ConfigurationMap conf = ConfigurationMap.read(ucpConfigurationFile);
			ConfigurationMap merged = merge(globalSettings,conf);
			// The wallet is read from the pool folder; LocalPoolConfiguration accepts a null
			// wallet.
			Wallet wallet = wallets.read(poolFolder);
			return new LocalPoolConfiguration(merged,wallet);
		}
		
	}
}
