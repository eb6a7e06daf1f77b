package oracle.dbtools.jdbc.pools.remote;

import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.conf.ConfigurationMap;

/**
 * Reads the configuration service's answer for a host: a settings file in the form of pool.xml,
 * whose setting pool.name names the pool.
 */
class RemoteMappingReader {
    RemoteMapping readMappingResult(InputStream content) throws IOException {
        ConfigurationMap settings = ConfigurationMap.read(content);
        String pool = settings.get(POOL_NAME);
        if (pool == null) {
            throw new IOException("The remote mapping names no pool: " + POOL_NAME + " is not set");
        }
        return new RemoteMapping(pool.toLowerCase(), settings);
    }

    static final String POOL_NAME = "pool.name";
}
