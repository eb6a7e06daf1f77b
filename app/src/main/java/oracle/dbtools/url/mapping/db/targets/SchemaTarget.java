/*
 * Pairs a pool target with an optional identity domain and stays immutable; modify gives a
 * builder, tied to this instance, that can replace only the domain.
 */
package oracle.dbtools.url.mapping.db.targets;

import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.pools.DataSourceTarget;

/**
 * A schema reached through a pool, and the identity domain its users sign in through, if any.
 */
public final class SchemaTarget {
	private final DataSourceTarget dataSource;
	private final IdentityDomain identityDomain;

	public SchemaTarget(DataSourceTarget dataSource, IdentityDomain identityDomain) {
		this.dataSource = dataSource;
		this.identityDomain = identityDomain;
	}

	public DataSourceTarget dataSource() {
		return dataSource;
	}

	public Builder modify() {
		return new Builder();
	}

	@Override
	public String toString() {
		// Example: with no domain the target prints alone; with one, as "target (domain)".
		return identityDomain == null ? dataSource.toString() : dataSource + " (" + identityDomain + ")";
	}

	public final class Builder {
		/**
		 * An inner class, so it starts from the enclosing target's domain, and build keeps the
		 * enclosing data source.
		 */
		private IdentityDomain domain = identityDomain;

		public Builder identityDomain(IdentityDomain domain) {
			this.domain = domain;
			return this;
		}

		public SchemaTarget build() {
			return new SchemaTarget(dataSource, domain);
		}
	}
}
