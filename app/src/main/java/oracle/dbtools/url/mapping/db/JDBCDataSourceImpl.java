/*
 * Adapts a schema target to JDBCDataSource: a call without credentials takes a connection from the
 * target's pool as is, while a call with a user and password goes through
 * AuthenticatedSchemas.connect.
 */
package oracle.dbtools.url.mapping.db;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.url.mapping.db.targets.SchemaTarget;

/**
 * The database of a schema target; users sign in to it through the authenticated schemas.
 */
public class JDBCDataSourceImpl implements JDBCDataSource {
	private final SchemaTarget target;
	private final AuthenticatedSchemas schemas;

	public JDBCDataSourceImpl(SchemaTarget target, AuthenticatedSchemas schemas) {
		this.target = target;
		this.schemas = schemas;
	}

	@Override
	public Connection getConnection() throws SQLException {
		return target.dataSource().getConnection();
	}

	@Override
	public Connection getConnection(String user, String password) throws SQLException {
		// Through connect, a refused logon surfaces as UnauthorizedException, other failures as
		// the SQLException itself.
		return schemas.connect(target, user, password);
	}
}
