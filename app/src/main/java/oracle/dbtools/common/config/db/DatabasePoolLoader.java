package oracle.dbtools.common.config.db;

import java.sql.SQLException;

import oracle.dbtools.common.timing.TimingClock;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * Builds the connection pool of a pool's settings.
 */
public class DatabasePoolLoader {
    private final Log log;
    private final TimingClock clock;
    private final ConfiguredPoolDataSourceImplLoader pools;

    public DatabasePoolLoader(final Log log, final TimingClock clock, final ConfiguredPoolDataSourceImplLoader pools) {
        this.log = log;
        this.clock = clock;
        this.pools = pools;
    }

    /**
     * The settings of the pool, stamped with the time they were loaded.
     */
    public DatabasePoolConfiguration configuration(final DataSourceIdentifier id, final Configuration conf) {
        return new DatabasePoolConfiguration(id, clock.instant(), conf);
    }

    /**
     * A pool with the URL, credentials and connection factory of the settings, sized by
     * jdbc.InitialLimit, jdbc.MinLimit and jdbc.MaxLimit when they are set.
     */
    public PoolDataSource pool(final DatabasePoolConfiguration conf) throws SQLException {
        final PoolDataSource pds = ConnectionFactory.from(conf).configure(pools.poolDataSource());
        ConnectionFactoryType.connectionFactoryType(conf).configure(pds, conf);
        pds.setConnectionPoolName(conf.uniquePoolName());
        final String initial = conf.get(DatabaseConstants.JDBC_INITIALLIMIT);
        final String min = conf.get(DatabaseConstants.JDBC_MINLIMIT);
        final String max = conf.get(DatabaseConstants.JDBC_MAXLIMIT);
        if (initial != null) {
            pds.setInitialPoolSize(Integer.parseInt(initial.trim()));
        }
        if (min != null) {
            pds.setMinPoolSize(Integer.parseInt(min.trim()));
        }
        if (max != null) {
            pds.setMaxPoolSize(Integer.parseInt(max.trim()));
        }
        log.fine("Pool " + conf.uniquePoolName() + " serves " + pds.getURL());
        return pds;
    }
}
