package oracle.dbtools.common.config;

import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Configurations by name.
 */
public interface Configurations {
    /**
     * The configuration of the name, or null when there is none.
     */
    Configuration get(String name);
}
