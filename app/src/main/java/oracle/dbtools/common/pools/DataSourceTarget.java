package oracle.dbtools.common.pools;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.Function;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.ucp.Connections;
import oracle.dbtools.jdbc.pools.JDBCPool;

/**
 * The pool of an identifier, with the container and schema its connections are set to.
 */
public final class DataSourceTarget {
    private final DataSourceIdentifier id;
    private final Function<DataSourceIdentifier, JDBCPool> pools;

    /**
     * @param pools finds the pool of an identifier; it may throw when the pool cannot be made
     */
    public DataSourceTarget(DataSourceIdentifier id, Function<DataSourceIdentifier, JDBCPool> pools) {
        this.id = id;
        this.pools = pools;
    }

    public DataSourceIdentifier id() {
        return id;
    }

    /**
     * Whether the pool is configured and can be made.
     */
    public boolean isValid() {
        try {
            return pools.apply(id.poolIdentifier()) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * A pooled connection, set to the container and schema.
     */
    public Connection getConnection() throws SQLException {
        Connection c = pools.apply(id.poolIdentifier()).getConnection();
        try {
            Connections.getInstance().setContainer(c, id.container());
            if (id.schema() != null) {
                c.setSchema(id.schema());
            }
            return c;
        } catch (SQLException e) {
            c.close();
            throw e;
        }
    }

    /**
     * A new connection to the pool's database as the user.
     */
    public Connection getConnection(String user, String password) throws SQLException {
        return pools.apply(id.poolIdentifier()).getConnection(user, password);
    }

    public Builder modify() {
        return new Builder();
    }

    @Override
    public String toString() {
        return id.toString();
    }

    public final class Builder {
        private final DataSourceIdentifier.Builder b = DataSourceIdentifier.builder(id.pool()).poolType(id.poolType())
                .container(id.container()).schema(id.schema());

        public Builder pool(String pool) {
            b.pool(pool);
            return this;
        }

        public Builder container(String container) {
            b.container(container);
            return this;
        }

        public Builder schema(String schema) {
            b.schema(schema);
            return this;
        }

        public DataSourceTarget build() {
            return new DataSourceTarget(b.build(), pools);
        }
    }
}
