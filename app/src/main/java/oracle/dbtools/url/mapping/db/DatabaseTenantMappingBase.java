package oracle.dbtools.url.mapping.db;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMappers;
import oracle.dbtools.url.mapping.URLMappingDispatcher;
import oracle.dbtools.url.mapping.db.targets.SchemaTarget;
import oracle.dbtools.url.mapping.tenant.TenantMapping;

/**
 * A tenant mapping onto databases: a request goes to the mapping that {@link #load} finds for
 * the first segment of its path, else to this mapping's own database.
 */
public abstract class DatabaseTenantMappingBase implements TenantMapping {
	protected final Log log;

	protected DatabaseTenantMappingBase(Log log) {
		this.log = log;
	}

	/**
	 * The mapping of the requests this mapping serves itself; null when it serves none.
	 */
	public abstract DatabaseURLMapping databaseMapping();

	public SchemaTarget target() {
		DatabaseURLMapping mapping = databaseMapping();
		return mapping == null ? null : mapping.schema();
	}

	/**
	 * The mapping that serves the request.
	 */
	public DatabaseURLMapping resolve(HttpServletRequest request) throws IOException {
		return load(RequestMappers.prefix(request)).map(DatabaseTenantMappingBase::databaseMapping).orElse(databaseMapping());
	}

	@Override
	public void dispatch(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		Optional<DatabaseTenantMapping> mapping = load(RequestMappers.prefix(request));
		if (mapping.isPresent()) {
			dispatcher().dispatch(mapping.get(), request, response, chain);
		} else {
			dispatchSelf(request, response, chain);
		}
	}

	protected void dispatchSelf(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		dispatcher().dispatch(this, request, response, chain);
	}

	/**
	 * The mapping of the requests whose path starts with the prefix, if another one serves them.
	 */
	protected Optional<DatabaseTenantMapping> load(String prefix) {
		return Optional.empty();
	}

	protected URLMappingDispatcher dispatcher() {
		return URLMappingDispatcher.getInstance();
	}
}
