package oracle.dbtools.url.mapping;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.ucp.Connections;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.url.mapping.db.AuthenticatedSchemas;
import oracle.dbtools.url.mapping.db.DatabaseTenantMappingBase;
import oracle.dbtools.url.mapping.db.JDBCDataSourceImpl;

/**
 * Runs a request on the database of its mapping, in a URL mapped scope that holds the request's
 * connection (also as {@code @Named("ords")}) and its pool's DataSourceIdentifier, and cleans it up and closes it after the request. A request with
 * HTTP Basic credentials signs in as that database user and runs on that user's connection. A
 * mapping by path prefix moves the prefix from the path info to the context path.
 */
public final class URLMappingDispatcher {
	private URLMappingDispatcher() {
	}

	public static URLMappingDispatcher getInstance() {
		return INSTANCE;
	}

	/**
	 * A null mapping (no default pool) passes the request on unmapped.
	 */
	public void dispatch(DatabaseTenantMappingBase mapping, HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		if (mapping == null) {
			chain.doFilter(request, response);
			return;
		}
		Services scope = ServletRequests.getInstance().services(request);
		AuthenticatedSchemas schemas = scope.acquire(AuthenticatedSchemas.class);
		JDBCDataSourceImpl dataSource = new JDBCDataSourceImpl(mapping.target(), schemas);
		String prefix = mapping.databaseMapping().mapper().prefix();
		if (prefix != null) {
			String rest = request.getPathInfo().substring(prefix.length() + 1);
			request = HttpRequests.getInstance().modify(request).contextPath(request.getContextPath() + "/" + prefix)
					.pathInfo(rest.isEmpty() ? "/" : rest).build();
		}
		String[] credentials = schemas.credentials(request);
		Connection conn;
		try {
			conn = credentials == null ? dataSource.getConnection() : dataSource.getConnection(credentials[0], credentials[1]);
		} catch (SQLException e) {
			throw new ServiceUnavailableException(e);
		}
		if (credentials != null) {
			request = HttpRequests.getInstance().modify(request).principal(credentials[0], AuthenticatedSchemas.PRIVILEGES).build();
		}
		Services.Builder mappedScope = scope.extend().set(Connection.class, conn).set(ORDS, conn).set(DataSourceIdentifier.class, mapping.target().dataSource().id()).onClose(() -> Connections.getInstance().close(conn));
		try (URLMappedRequest mapped = URLMappedRequest.from(request, mappedScope)) {
			chain.doFilter(mapped, response);
		}
	}

	private static final TypeQualifier<Connection> ORDS = TypeQualifier.named(Connection.class, "ords");
	private static final URLMappingDispatcher INSTANCE = new URLMappingDispatcher();
}
