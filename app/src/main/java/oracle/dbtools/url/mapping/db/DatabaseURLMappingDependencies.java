/*
 * Bundles, as one application-scoped injected object, the log, the authenticated schemas and a
 * request mapper factory that the database mappings use.
 */
package oracle.dbtools.url.mapping.db;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMappers;

/**
 * What the database mappings share.
 */
@Provides
@ApplicationScoped
public class DatabaseURLMappingDependencies {
	public final Log log;
	/**
	 * Created here, not injected; RequestMappers has no state, so one factory serves every
	 * mapping.
	 */
	public final RequestMappers requestMappers = new RequestMappers();
	public final AuthenticatedSchemas authenticatedSchemas;

	@Inject
	public DatabaseURLMappingDependencies(Log log, AuthenticatedSchemas authenticatedSchemas) {
		this.log = log;
		this.authenticatedSchemas = authenticatedSchemas;
	}
}
