package oracle.dbtools.url.mapping;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.servlet.ServletRequest;

import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Ordering;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.url.mapping.db.DatabaseTenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;

/**
 * A list of mappings that describe the set of correlations
 * between HTTP requests a database.
 * 
 *
 */
public class DatabaseTenantMappings {

	/**
	 * Built by Builder, so iteration follows DatabaseTenantMapping.COMPARATOR order. The pattern
	 * fallback in map(ServletRequest) returns the first match in this order.
	 */
	private final Set<DatabaseTenantMapping> mappings;
	
	/**
	 * Derived from mappings in the constructor. equals and hashCode ignore it.
	 */
	private final transient Map<String, DatabaseTenantMapping> byHost;

	private DatabaseTenantMappings(Set<DatabaseTenantMapping> mappings) {
		this.mappings = mappings;
		
		// Keys are lower-cased so host lookup is case-insensitive. putIfAbsent means that when two
		// mappings list the same host, the one earlier in set order keeps it.
		Map<String, DatabaseTenantMapping> byHost = new LinkedHashMap<>();
		for (DatabaseTenantMapping mapping : mappings) {
			RequestMapper mapper = mapping.databaseMapping().mapper();
			for (String host : mapper.hosts()) {
				byHost.putIfAbsent(host.toLowerCase(), mapping);
			}
		}
		this.byHost = byHost;
	}

	private DatabaseTenantMapping forHost(String host) {
		// Lower-cases the same way the index keys were built. A null host throws
		// NullPointerException here.
		return byHost.get(host.toLowerCase());
	}
	
	/**
	 * Gets the collection of mappings
	 * 
	 * @return A Set<DatabaseTenantMapping> that contains all the individual mappings stored by this object
	 */
	public Set<DatabaseTenantMapping> mappings() {
		return mappings;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		DatabaseTenantMappings other = (DatabaseTenantMappings) obj;
		if (mappings == null) {
			if (other.mappings != null) {
				return false;
			}
		} else if (!mappings.equals(other.mappings)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (mappings == null ? 0 : mappings.hashCode());
		return result;
	}


	/** Map the host of the given identifier to a URL mapping it may be associated with.
	 * 
	 * @param id The identifier whose host name is mapped
	 * @return The mapped URL mapping, or empty if no such host is associated with any known mapping 
	 */
	public Optional<DatabaseTenantMapping> map(TenantMappingIdentifier id) {
		return Optional.ofNullable(forHost(id.host()));
	}
	
	/** Attempt to map the given input request to one of the mappings
	 * known and configured for this request.
	 * 
	 * <p/>
	 * 
	 * This method will evaluate the input and tests it against the 
	 * mappings this object contains.  The first mapping to match 
	 * the input request will win, and be reported. 
	 * 
	 * @param request The input request.
	 * @return The matching mapping, or empty if no mapping matches
	 */
	public Optional<DatabaseTenantMapping> map(ServletRequest request) {

		// An exact host entry always wins, even if an earlier mapping's pattern would also match
		// this request.
		DatabaseTenantMapping byHost = forHost(request.getServerName());
		if (byHost != null) {
			return Optional.of(byHost);
		}
		// otherwise fallback and check based on any other mapping pattern
		for (DatabaseTenantMapping mapping : mappings) {
			if (mapping.databaseMapping().mapper().matches(request)) {
				return Optional.of(mapping);
			}
		}
		return Optional.empty();
	}


	/**
	 * Starts a new builder seeded with the current mappings. This instance is left unchanged.
	 */
	public Builder modify() {
		return new Builder()
				.add(mappings);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("URLMappings [mappings=");
		builder.append(mappings);
		builder.append("]");
		return builder.toString();
	}

	/** Write these mappings to the given JSON writer
	 * 
	 * @param json The JSON writer to render the mappings to
	 */
	void write(JSONWriter json) {

		final Version version = Version.INSTANCE;
		json.startObject();

		json.propertyName("version");
		json.startObject();
		json.property("product-name", version.getProductName());
		json.property("release", version.getVersion());
		json.endObject();

		json.propertyName("active-mappings");
		json.startArray();

		for (DatabaseTenantMapping entry : mappings) {
			RequestMapper mapper = entry.databaseMapping().mapper();
			json.startObject();
			json.property("pattern", mapper.toString());
			json.property("target", entry.toString());
			json.endObject();
		}

		json.endArray();
		json.endObject();
	}

	public static Builder builder() {
		return new Builder();
	}


	public static class Builder {

		Builder() {
		}

		public Builder add(DatabaseTenantMappings existing) {
			return add(existing.mappings());
		}

		public Builder add(Iterable<DatabaseTenantMapping> mappings) {
			for (DatabaseTenantMapping mapping : mappings) {
				add(mapping);
			}
			return this;
		}


		public DatabaseTenantMappings build() {
			return new DatabaseTenantMappings(mappings.build());
		}

		public Builder add(DatabaseTenantMapping mapping) {
			mappings.add(mapping);
			return this;
		}

		private final ImmutableSet.Builder<DatabaseTenantMapping> mappings = Immutables.sets().builder()
				.ordering(Ordering.SORTED)
				.comparator(DatabaseTenantMapping.COMPARATOR);
	}
}
