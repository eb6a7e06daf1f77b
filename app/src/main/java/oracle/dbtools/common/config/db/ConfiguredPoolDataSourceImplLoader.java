package oracle.dbtools.common.config.db;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

/**
 * Makes the connection pools that configured pools are built on.
 */
@Provides
public class ConfiguredPoolDataSourceImplLoader {
    public PoolDataSource poolDataSource() {
        return PoolDataSourceFactory.getPoolDataSource();
    }
}
