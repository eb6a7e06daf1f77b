package oracle.dbtools.url.mapping;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.url.mapping.tenant.TenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;
import oracle.dbtools.url.mapping.tenant.TenantMappingLoader;

/**
 * Maps each request to its tenant by the host it was sent to: the first tenant mapping loader,
 * in @Priority order, that knows the host dispatches the request. A request that none maps
 * passes on unmapped.
 */
@Provides
public class URLMappingFilter extends HttpFilter {
	@Override
	protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		TenantMappingIdentifier id = new TenantMappingIdentifier(request.getServerName());
		for (TenantMappingLoader loader : requestScope(request).acquireAll(LOADERS, true)) {
			Optional<TenantMapping> mapping = loader.load(id);
			if (mapping.isPresent()) {
				mapping.get().dispatch(request, response, chain);
				return;
			}
		}
		chain.doFilter(request, response);
	}

	private static final TypeQualifier<TenantMappingLoader> LOADERS = TypeQualifier.provides(TenantMappingLoader.class);
}
