package oracle.dbtools.jdbc.pools;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.common.config.db.ConnectionFactory;
import oracle.dbtools.common.config.db.DatabasePoolConfiguration;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * A connection pool with the settings it was made from.
 */
public class JDBCPool {
	private final DatabasePoolConfiguration conf;
	private final PoolDataSource pds;

	public JDBCPool(DatabasePoolConfiguration conf, PoolDataSource pds) {
		this.conf = conf;
		this.pds = pds;
	}

	public DatabasePoolConfiguration conf() {
		return conf;
	}

	/**
	 * A pooled connection as the pool's user.
	 */
	public Connection getConnection() throws SQLException {
		return pds.getConnection();
	}

	/**
	 * A new connection, outside the pool, as the database user: the database checks the
	 * credentials each time.
	 */
	public Connection getConnection(String user, String password) throws SQLException {
		return ConnectionFactory.builder().from(conf).user(user, password).build().getConnection();
	}

	@Override
	public String toString() {
		return conf.uniquePoolName();
	}
}
