package oracle.dbtools.common.config.db;

import java.util.Objects;

import oracle.dbtools.common.pools.PoolType;

/**
 * Names a pool, of a type, and optionally one schema reached through it.
 */
public final class DataSourceIdentifier {
    private final String pool;
    private final PoolType poolType;
    private final String schema;

    private DataSourceIdentifier(final String pool, final PoolType poolType, final String schema) {
        this.pool = Objects.requireNonNull(pool);
        this.poolType = Objects.requireNonNull(poolType);
        this.schema = schema;
    }

    public String pool() {
        return pool;
    }

    public PoolType poolType() {
        return poolType;
    }

    public String schema() {
        return schema;
    }

    /**
     * The identifier of the pool alone.
     */
    public DataSourceIdentifier poolIdentifier() {
        return schema == null ? this : new DataSourceIdentifier(pool, poolType, null);
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof DataSourceIdentifier)) {
            return false;
        }
        final DataSourceIdentifier other = (DataSourceIdentifier) obj;
        return pool.equals(other.pool) && poolType == other.poolType && Objects.equals(schema, other.schema);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pool, poolType, schema);
    }

    @Override
    public String toString() {
        return schema == null ? pool : pool + "|" + schema;
    }

    public static Builder builder(final String pool) {
        return new Builder(pool);
    }

    public static final class Builder {
        private final String pool;
        private PoolType poolType = PoolType.LOCAL;
        private String schema;

        private Builder(final String pool) {
            this.pool = pool;
        }

        public Builder poolType(final PoolType poolType) {
            this.poolType = poolType;
            return this;
        }

        public Builder schema(final String schema) {
            this.schema = schema;
            return this;
        }

        public DataSourceIdentifier build() {
            return new DataSourceIdentifier(pool, poolType, schema);
        }
    }
}
