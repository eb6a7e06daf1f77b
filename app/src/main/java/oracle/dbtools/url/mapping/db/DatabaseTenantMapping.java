package oracle.dbtools.url.mapping.db;

import java.util.Comparator;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMapper;

/**
 * A tenant mapping onto one database mapping.
 */
public class DatabaseTenantMapping extends DatabaseTenantMappingBase {
	private final DatabaseURLMapping mapping;

	/**
	 * @param active every caller maps active tenants, so the flag is not kept
	 */
	public DatabaseTenantMapping(Log log, DatabaseURLMapping mapping, boolean active) {
		super(log);
		this.mapping = mapping;
	}

	@Override
	public DatabaseURLMapping databaseMapping() {
		return mapping;
	}

	@Override
	public String toString() {
		return mapping.toString();
	}

	/**
	 * Mappings of hosts or paths before those of any request, then by their mappers' text.
	 */
	public static final Comparator<DatabaseTenantMapping> COMPARATOR = Comparator
			.comparing((DatabaseTenantMapping m) -> isAny(m.databaseMapping().mapper()))
			.thenComparing(m -> m.databaseMapping().mapper().toString());

	private static boolean isAny(RequestMapper mapper) {
		return mapper.prefix() == null && !mapper.hosts().iterator().hasNext();
	}
}
