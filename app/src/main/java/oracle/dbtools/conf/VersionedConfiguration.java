package oracle.dbtools.conf;

import oracle.dbtools.common.headers.HasHttpEntityVersion;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Settings that came with an entity version, for example from a remote service.
 */
public interface VersionedConfiguration extends Configuration, HasHttpEntityVersion {
}
