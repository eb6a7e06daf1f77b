/*
 * Looks up a tenant mapping for a host name by querying a pool_config view through a PL/SQL pool
 * built from the "pool-config" settings. load(id) first rewrites a ".local" host suffix to ".com"
 * and then matches the host against each row's uri pattern. The first matching row becomes a
 * DatabaseURLMapping with a host-based request mapper and a schema target, which is wrapped in a
 * DatabaseTenantMapping. A missing or invalid pool, no matching row, missing schema metadata or a
 * query failure all give an empty result.
 */
package oracle.dbtools.url.mapping.cloud;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Optional;

import javax.inject.Inject;

import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.db.DatabaseTenantMapping;
import oracle.dbtools.url.mapping.db.DatabaseURLMapping;
import oracle.dbtools.url.mapping.db.DatabaseURLMappings;
import oracle.dbtools.url.mapping.db.JDBCDataSourceLoader;
import oracle.dbtools.url.mapping.db.targets.SchemaTarget;
import oracle.dbtools.url.mapping.db.targets.SchemaTargets;
import oracle.dbtools.url.mapping.tenant.TenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;
import oracle.dbtools.url.mapping.tenant.TenantMappingLoader;

/**
 * Interacts with a cloud specific infrastructure to locate
 * tenant URL mappings as they are appropriate.
 * 
 *
 */
@Provides
@Priority(1)
@ApplicationScoped
public class LegacyCloudTenantMappingLoader implements TenantMappingLoader, JDBCDataSourceLoader {

	private final DatabaseURLMappings dbMappings;
	private final Log log;
	/**
	 * Null when the configured pool target was not valid at construction; load then skips the
	 * query and returns null.
	 */
	private final DataSourceTarget pool;
	private final SchemaTargets schemas;


	public static final String POOL_CONFIG = "pool-config";

	private static final String CONTAINER = "CONTAINER";
	private static final String IDENTITY_DOMAIN = "IDENTITY_DOMAIN";
	private static final String IDENTITY_SERVICE = "SERVICE_NAME";
	private static final String POOL_NAME = "POOL_NAME";
	private static final String SCHEMA_NAME = "WORKSPACE_IDENTIFIER";
	/**
	 * Oracle error code for a missing table or view; load treats it as non-fatal and only logs a
	 * warning.
	 */
	private static final int TABLE_OR_VIEW_DOES_NOT_EXIST = 942;

	@Inject
	LegacyCloudTenantMappingLoader(
			Log log, 
			DatabaseURLMappings dbMappings,
			SchemaTargets schemas) {
		this.log = log;
		this.dbMappings = dbMappings;
		this.schemas = schemas;
		// The target is kept only if isValid reports true, so a missing pool configuration
		// disables lookups without failing construction.
		final DataSourceTarget pool = dbMappings.dataSources().builder(PoolType.PLSQL, POOL_CONFIG).build();
		if (pool.isValid()) {
			this.pool = pool;
		} else {
			this.pool = null;
		}
	}

	@Override
	public Optional<TenantMapping> load(TenantMappingIdentifier id) throws IOException {

		final DatabaseURLMapping chosen = load(hostName(id));
		return Optional.ofNullable(chosen)
				.map(this::tenantMapping);
	}

	/**
	 * Compares upper-cased metadata names, so the argument must already be upper case. It returns
	 * true only when the column exists and its value in the current row is non-null: a column
	 * "identity_domain" holding null gives false. JDBC columns are 1-based, hence i + 1.
	 */
	protected boolean hasColumn(String columnName, ResultSet rs) throws SQLException {
		final ResultSetMetaData metaData = rs.getMetaData();
		for (int i = 0; i < metaData.getColumnCount(); i++) {
			String name = metaData.getColumnName(i + 1);
			if (columnName.equals(name.toUpperCase())) {
				Object value = rs.getObject(i + 1);
				return value != null;
			}
		}
		return false;
	}

	/**
	 * The host is bound as the subject of regexp_like and each row's uri is the pattern, so rows
	 * hold regular expressions. Only the first matching row is used. Returns null on no match, a
	 * missing pool, missing schema metadata or any logged failure.
	 */
	DatabaseURLMapping load(String hostName) {
		DatabaseURLMapping chosen = null;

		if (this.pool != null && this.pool.isValid()) {
			try (Connection conn = pool.getConnection();
					PreparedStatement ps = conn.prepareStatement("select * from pool_config where regexp_like(?,uri)")) {
				ps.setString(1, hostName);

				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						chosen = databaseMapping(hostName, rs);
						// @TODO should we do a rs.next() here to see if there are multiple candidates
						rs.next();
					}
				}
				// @TODO log a warning of multiple candidate matches if we have them
			} catch (SQLException e) {
				// Missing view, other SQL errors and any other Throwable are all logged, never
				// rethrown, and leave chosen null.
				if (SQLExceptions.getErrorCode(e) == TABLE_OR_VIEW_DOES_NOT_EXIST) {
					// this is fine, but it probably means we don't support this cloud environment at this time
					// this is a problem, but we also can't fatally give up at this stage.
					log.warning("The pool_config view was not found in the database schema for: " + pool.id());
				} else {
					log.warning(e);
				}
			} catch (Throwable e) {
				log.severe(e);
			}
		}

		return chosen;
	}


	/**
	 * The three optional columns are read only when present and non-null. POOL_NAME and
	 * WORKSPACE_IDENTIFIER are read unconditionally, so a row without them throws an SQLException,
	 * which load catches.
	 */
	private DatabaseURLMapping databaseMapping(String host, ResultSet rs) throws SQLException {

		boolean hasIdentityDomain = hasColumn(IDENTITY_DOMAIN, rs);
		boolean hasServiceName = hasColumn(IDENTITY_SERVICE, rs);
		boolean hasContainer = hasColumn(CONTAINER, rs);
		String poolName = rs.getString(POOL_NAME);
		String schemaName = rs.getString(SCHEMA_NAME);

		String identityDomain = null;
		String identityService = null;
		String container = null;

		if (hasIdentityDomain) {
			identityDomain = rs.getString(IDENTITY_DOMAIN);
		}
		if (hasContainer) {
			container = rs.getString(CONTAINER);
		}
		if (hasServiceName) {
			identityService = rs.getString(IDENTITY_SERVICE);
		}

		// Derives the row's target from the base pool; its id keys the schema metadata lookup.
		DataSourceTarget target = pool.modify().pool(poolName).container(container).schema(schemaName).build();
		SchemaTarget schema = schemas.schemaTarget(target.id());
		if (schema == null) {
			// this is probably a defect
			log.severe("*** Could not find schema metadata for: " + target.id());
			return null;
		} else {
			// The identity domain is applied only when both domain and service name are non-empty.
			if (!NullOrEmpty.nullOrEmpty(identityDomain) && !NullOrEmpty.nullOrEmpty(identityService)) {
				// this looks like a ORDS as a service or something
				// using the identity domain and identity service name
				schema = schema.modify().identityDomain(IdentityDomain.identityDomain(identityDomain, identityService)).build();
			}
		}
		// The mapper matches the host passed in, which for load(id) is the rewritten host.
		final RequestMapper mapper = dbMappings.requestMappers().host(host);
		return dbMappings.builder().mapper(mapper).schema(schema).build();
	}

	private String hostName(TenantMappingIdentifier id) {
		String host = id.host();
		// The check is case-sensitive, so "a.LOCAL" passes through unchanged.
		if(host.endsWith(".local")) {
			// Only the suffix is swapped: "a.local.b.local" becomes "a.local.b.com".
			return host.substring(0, host.length() - ".local".length()) + ".com";
		}
		return host;
	}

	private TenantMapping tenantMapping(DatabaseURLMapping mapping) {
		return new DatabaseTenantMapping(log, mapping, true);
	}

}
