package oracle.dbtools.jdbc.pools.remote;

import oracle.dbtools.conf.ConfigurationMap;

/**
 * What the configuration service maps a host to: a pool, by its name and settings.
 */
final class RemoteMapping {
    final String pool;
    final ConfigurationMap settings;

    RemoteMapping(String pool, ConfigurationMap settings) {
        this.pool = pool;
        this.settings = settings;
    }
}
