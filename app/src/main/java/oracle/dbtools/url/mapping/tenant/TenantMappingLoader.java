package oracle.dbtools.url.mapping.tenant;

import java.io.IOException;
import java.util.Optional;

/**
 * Finds the tenant mapping of a host. The loaders are asked in their @Priority order; the first
 * mapping found serves the request.
 */
public interface TenantMappingLoader {
	Optional<TenantMapping> load(TenantMappingIdentifier id) throws IOException;
}
