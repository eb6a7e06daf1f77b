/*
 * Holds an immutable pair of a request mapper and the schema target its requests go to, made
 * through a Builder whose setters chain; toString reads "mapper -> schema".
 */
package oracle.dbtools.url.mapping.db;

import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.db.targets.SchemaTarget;

/**
 * The requests a mapper matches, mapped to a schema of a database.
 */
public class DatabaseURLMapping {
	private final RequestMapper mapper;
	private final SchemaTarget schema;

	protected DatabaseURLMapping(RequestMapper mapper, SchemaTarget schema) {
		this.mapper = mapper;
		this.schema = schema;
	}

	public RequestMapper mapper() {
		return mapper;
	}

	public SchemaTarget schema() {
		return schema;
	}

	@Override
	public String toString() {
		return mapper + " -> " + schema;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {
		private RequestMapper mapper;
		private SchemaTarget schema;

		public Builder mapper(RequestMapper mapper) {
			this.mapper = mapper;
			return this;
		}

		public Builder schema(SchemaTarget schema) {
			this.schema = schema;
			return this;
		}

		/**
		 * Nothing is checked here, so a field never set stays null in the mapping; each call makes
		 * a new mapping from the builder's current fields.
		 */
		public DatabaseURLMapping build() {
			return new DatabaseURLMapping(mapper, schema);
		}
	}
}
