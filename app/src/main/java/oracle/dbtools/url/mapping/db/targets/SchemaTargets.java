package oracle.dbtools.url.mapping.db.targets;

import javax.inject.Inject;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.url.mapping.db.DatabaseURLMappings;

/**
 * Finds the schemas of identifiers.
 */
@Provides
public class SchemaTargets {
	private final DatabaseURLMappings mappings;

	@Inject
	SchemaTargets(DatabaseURLMappings mappings) {
		this.mappings = mappings;
	}

	/**
	 * The schema, or null when the pool it is reached through is not configured.
	 */
	public SchemaTarget schemaTarget(DataSourceIdentifier id) {
		DataSourceTarget target = mappings.target(id);
		return target.isValid() ? new SchemaTarget(target, null) : null;
	}
}
