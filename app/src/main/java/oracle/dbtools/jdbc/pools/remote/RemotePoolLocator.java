/*
 * Presents one RemoteMapping as a JDBC pool locator of the REMOTE pool type. The mapping's pool
 * name serves as both its data source name and its tenant. The settings view returned by conf()
 * reads through to the mapping's settings on every lookup and reports the version passed to the
 * constructor.
 */
package oracle.dbtools.jdbc.pools.remote;

import java.util.Optional;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.headers.HttpEntityVersion;
import oracle.dbtools.common.identifiers.TenantIdentifier;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.conf.ConfigurationBase;
import oracle.dbtools.conf.VersionedConfiguration;
import oracle.dbtools.jdbc.pools.JDBCPoolFilter;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * A pool that the configuration service described, serving the tenant of its name. Its settings
 * carry the version of the answer, so a pool made from older settings is made again.
 */
class RemotePoolLocator implements JDBCPoolLocator {
    private final RemoteMapping mapping;
    private final HttpEntityVersion version;

    RemotePoolLocator(RemoteMapping mapping, HttpEntityVersion version) {
        this.mapping = mapping;
        this.version = version;
    }

    @Override
    public Configuration conf() {
        // A new view on each call. It holds no copy, so each get reads mapping.settings at that
        // moment.
        return new Settings();
    }

    @Override
    public DataSourceIdentifier id() {
        return DataSourceIdentifier.builder(mapping.pool).poolType(PoolType.REMOTE).build();
    }

    @Override
    public JDBCPoolFilter poolFilter() {
        return JDBCPoolFilter.NONE;
    }

    @Override
    public Optional<TenantIdentifier> tenant() {
        return Optional.of(new TenantIdentifier(mapping.pool));
    }

    /**
     * Inner rather than static so it can reach the enclosing locator's mapping and version.
     */
    private final class Settings extends ConfigurationBase implements VersionedConfiguration {
        @Override
        public String get(String name) {
            return mapping.settings.get(name);
        }

        @Override
        public Iterable<String> propertyNames() {
            return mapping.settings.propertyNames();
        }

        @Override
        public HttpEntityVersion entityVersion() {
            return version;
        }
    }
}
