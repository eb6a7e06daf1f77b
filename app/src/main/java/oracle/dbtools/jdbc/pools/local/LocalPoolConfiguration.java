/*
 * Wraps a pool's merged settings as a Configuration and adds a wallet-stored password when one can
 * be found. The constructor computes the wrapped map once, and get, propertyNames, equals and
 * hashCode all delegate to it. The wallet is searched by a connect-string alias and the
 * db.username setting.
 */
package oracle.dbtools.jdbc.pools.local;

import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.common.wallet.WalletException;
import oracle.dbtools.conf.ConfigurationBase;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.conf.Configuration;

class LocalPoolConfiguration extends ConfigurationBase implements Configuration  {
	private final Configuration conf;
	
	public LocalPoolConfiguration(ConfigurationMap conf,Wallet wallet) {
		this.conf = withObsfuscatedPassword(conf,wallet);
	}
	@Override
	public boolean equals(Object obj) {
		return conf.equals(obj);
	}
	@Override
	public String get(String name) {
		return conf.get(name);
	}
	@Override
	public int hashCode() {
		return conf.hashCode();
	}
	@Override
	public Iterable<String> propertyNames() {
		return conf.propertyNames();
	}
	
	/**
	 * Uses db.wallet.zip.service when set; otherwise joins host, port (default 1521) and service
	 * name, so db1, no port and orcl give "db1:1521/orcl". If the host or service name is missing
	 * the result is null, and no wallet lookup happens.
	 */
	private static String connectStringAlias(Configuration conf) {
		String explicit = conf.get("db.wallet.zip.service");
		if(explicit != null) return explicit;
		String host = conf.get("db.hostname");
		String port = conf.get("db.port","1521");
		String serviceName = conf.get("db.servicename");
		if(host != null && port != null && serviceName != null) {
			return host + ":" + port + "/" + serviceName;
		}
		return null;
	}
	private static ConfigurationMap withObsfuscatedPassword(ConfigurationMap existing,Wallet wallet) {
		if(wallet != null) {
			String connectStringAlias = connectStringAlias(existing);
			if(connectStringAlias != null) {
				String user = existing.get("db.username");
				if(user != null) {
					// When the wallet gives a password, it is passed through Passwords.goingOut
					// and stored in db.password with an "@" prefix, and conf.use.wallet is set to
					// true.
					try {
						char[] clearText = wallet.getPassword(connectStringAlias,user);
						String obsfuscated = clearText == null ? null : Passwords.goingOut(clearText);
						if(obsfuscated != null) {
							ConfigurationMap.Builder conf = existing.modify();
							conf.add("db.password","@" + obsfuscated);
							conf.add("conf.use.wallet","true");
							return conf.build();
						}
					} catch (WalletException e) {
						// fall back to the configuration without a wallet password
					}
				}
			}
		}
		// Without a wallet password, the result still carries conf.use.wallet as true: the map is
		// returned unchanged when it already says true, and otherwise the setting is added.
		boolean useWalletConfigured = PrimitiveTypes.valueOf(existing.get("conf.use.wallet","false"),Boolean.class);
		if(useWalletConfigured) {
			return existing;
		} else {
			return existing.modify().add("conf.use.wallet","true").build();
		}
	}
	
}
