/*
 * Declares two boolean configuration settings, both defaulting to false; only the
 * database.api.enabled setting is marked @Provides.
 */
package oracle.dbtools.dbapi;

import javax.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

public abstract class DBAPISettings {
  @Provides
  @Named("database.api.enabled")
  private static final ConfigurationSetting _DBAPI_ENABLED = ConfigurationSetting.setting(false);
  
  @Named("database.api.management.services.disabled")
  private static final ConfigurationSetting _DISABLE_MGMT_SRV = ConfigurationSetting.setting(false);
}
