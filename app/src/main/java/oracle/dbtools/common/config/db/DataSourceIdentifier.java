/*
 * A value key for data sources. Equality and hash cover all four fields, so it can key maps. Pool
 * and type are required, while container and schema may be null. Instances come only from the
 * builder, which sets the type to LOCAL unless told otherwise.
 */
package oracle.dbtools.common.config.db;

import java.util.Objects;

import oracle.dbtools.common.pools.PoolType;

/**
 * Names a pool of a type and, optionally, the container and schema reached through it.
 */
public final class DataSourceIdentifier {
    private final String pool;
    private final PoolType poolType;
    private final String container;
    private final String schema;

    private DataSourceIdentifier(final String pool, final PoolType poolType, final String container, final String schema) {
        // A null pool or type fails here, when build is called, with a NullPointerException.
        this.pool = Objects.requireNonNull(pool);
        this.poolType = Objects.requireNonNull(poolType);
        this.container = container;
        this.schema = schema;
    }

    public String pool() {
        return pool;
    }

    public PoolType poolType() {
        return poolType;
    }

    public String container() {
        return container;
    }

    public String schema() {
        return schema;
    }

    /**
     * The identifier of the pool alone.
     */
    public DataSourceIdentifier poolIdentifier() {
        // Returns this when it already names only the pool, so no object is made; otherwise
        // container and schema are dropped, and pool and type are kept.
        return container == null && schema == null ? this : new DataSourceIdentifier(pool, poolType, null, null);
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof DataSourceIdentifier)) {
            return false;
        }
        final DataSourceIdentifier other = (DataSourceIdentifier) obj;
        return pool.equals(other.pool) && poolType == other.poolType && Objects.equals(container, other.container)
                && Objects.equals(schema, other.schema);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pool, poolType, container, schema);
    }

    @Override
    public String toString() {
        // The type is left out, so pools of different types but the same names print alike, as
        // sales|cdb1|hr for container cdb1 and schema hr, though they are not equal.
        return pool + (container == null ? "" : "|" + container) + (schema == null ? "" : "|" + schema);
    }

    public static Builder builder(final String pool) {
        return new Builder().pool(pool);
    }

    public static final class Builder {
        private String pool;
        /**
         * Passing null to poolType makes build throw.
         */
        private PoolType poolType = PoolType.LOCAL;
        private String container;
        private String schema;

        public Builder pool(final String pool) {
            this.pool = pool;
            return this;
        }

        public Builder poolType(final PoolType poolType) {
            this.poolType = poolType;
            return this;
        }

        public Builder container(final String container) {
            this.container = container;
            return this;
        }

        public Builder schema(final String schema) {
            this.schema = schema;
            return this;
        }

        public DataSourceIdentifier build() {
            return new DataSourceIdentifier(pool, poolType, container, schema);
        }
    }
}
