/*
 * Builds a case-insensitive lookup from host name to JDBC pool locator for the local pool folders
 * that declare host names. The factory scans the pools folder and feeds each matching folder to
 * the Builder, which records one Hostnames-to-locator entry per folder in the order the folders
 * are found. build() then flattens those entries into a map keyed by host. When hosts collide, the
 * earliest entry wins at both stages.
 */
package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

public class LocalTenants {

	/**
	 * Keys are lower-cased host names, and each maps to the locator of the first entry that listed
	 * that host.
	 */
	private final Map<String, JDBCPoolLocator> byHost;

	private LocalTenants(Map<Hostnames, JDBCPoolLocator> mappings) {
		Map<String, JDBCPoolLocator> byHost = new LinkedHashMap<>();
		for (Map.Entry<Hostnames, JDBCPoolLocator> entry : mappings.entrySet()) {
			Hostnames hosts = entry.getKey();
			JDBCPoolLocator locator = entry.getValue();
			// Example: folder A lists Sales and folder B lists sales. Both lower-case to sales and
			// A is stored first, so a later lookup of SALES yields A's locator.
			for (String host : hosts.hosts()) {
				// 2 or more pool folders may define the same hosts.
				// we register the first occurrence and ignore the rest
				byHost.putIfAbsent(host.toLowerCase(), locator);
			}
		}
		this.byHost = byHost;
	}

	/**
	 * Returns null for an unmapped host. A null host fails with NullPointerException because
	 * toLowerCase is called on it.
	 */
	public JDBCPoolLocator locator(String host) {
		return byHost.get(host.toLowerCase());
	}

	@Override
	public String toString() {
		return "LocalTenants [byHost=" + byHost + "]";
	}

	static Builder builder(Log log, Configuration globalSettings, Wallets wallets, LocalResourceModules localModules) {
		return new Builder(log, globalSettings, wallets, localModules);
	}

	/**
	 * Returns null rather than an empty instance when no pools folder is configured, so callers
	 * must check the result.
	 */
	static LocalTenants from(LocalDependencies deps) throws IOException {
		Log log = deps.log();
		Path poolsFolder = deps.poolsFolder();
		if (poolsFolder != null) {
			Builder tenantBuilder = builder(deps.log(), deps.globalSettings(), deps.wallets(), deps.localModules());
			// With depth 1, the pools folder itself and its direct children are tested. Each must
			// be a directory, a pool folder and declare host names.
			try (Stream<Path> matches = Files.find(poolsFolder, 1, LocalTenants::isTenantedPoolFolder)) {
				// forEachOrdered keeps the stream's order, and that order decides which folder
				// wins a host collision. A folder that fails is logged and skipped.
				matches.forEachOrdered(folder -> {
					try {
						tenantBuilder.add(folder);
					} catch (IOException e) {
						log.warning(e);
					}
				});
			}
			return tenantBuilder.build();
		}
		return null;
	}

	/**
	 * Determines whether or not the specified path is a directory that is a pool
	 * folder and defines host names.
	 */
	private static boolean isTenantedPoolFolder(Path entry, BasicFileAttributes attributes) {
		return attributes.isDirectory() && LocalPoolLocator.isPoolFolder(entry) && Hostnames.hasHostnames(entry);
	}

	static class Builder {
		
		private final Map<Hostnames, JDBCPoolLocator> mappings;
		private final Configuration globalSettings;
		private final Wallets wallets;
		private final LocalResourceModules localModules;
		private final Log log;

		private Builder(Log log, Configuration globalSettings, Wallets wallets, LocalResourceModules localModules) {
			this.log = log;
			this.globalSettings = globalSettings;
			this.wallets = wallets;
			this.localModules = localModules;
			this.mappings = new LinkedHashMap<>();
		}

		/**
		 * Read failures are logged as severe and swallowed so the remaining folders can still
		 * load. The builder is returned in every case.
		 */
		public Builder add(Path poolFolder) throws IOException {
			try {
				LocalPoolLocator locator = new LocalPoolLocator(globalSettings, wallets, localModules, poolFolder);
				if (!locator.isPoolFolder()) {
					// pool locator knows whether poolFolder really is pool folder
					return this;
				}
				Hostnames hosts = Hostnames.read(poolFolder);
				return add(hosts, locator);
			} catch (IOException e) {
				// We log the specific error for the diagnostic, however
				// this is a recoverable error -- we can keep loading pools
				log.severe("Error while attempting to read: " + poolFolder.toAbsolutePath().toString());
				log.severe(e);
				return this;
			}
		}
		
		public Builder add(Hostnames hosts, JDBCPoolLocator locator) {
			// For an equal Hostnames key, the first locator stored is kept and later ones are
			// dropped.
			mappings.putIfAbsent(hosts, locator);
			return this;
		}
		
		public LocalTenants build() {
			return new LocalTenants(mappings);
		}
		
	}

}
