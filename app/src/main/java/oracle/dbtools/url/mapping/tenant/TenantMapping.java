package oracle.dbtools.url.mapping.tenant;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Where the requests of a tenant go: it runs them on the tenant's database.
 */
public interface TenantMapping {
	void dispatch(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException;

	interface Loader {
		/**
		 * An error of a loader that tells why the mapping could not be loaded.
		 */
		interface ExceptionTrait {
			LoaderError tenantMappingLoadError();
		}
	}

	enum LoaderError {
		UNAUTHORIZED, UNREACHABLE, UNEXPECTED
	}
}
