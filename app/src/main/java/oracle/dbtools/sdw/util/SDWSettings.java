package oracle.dbtools.sdw.util;

import javax.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Settings for the sdw framework
 */
@Provides
public abstract class SDWSettings
{



  public static final String FEATURE_SDW = "feature.sdw";
  /**
   * Feature is disabled by default
   */
  @Named(FEATURE_SDW)
  private static final ConfigurationSetting _FEATURE_SDW = ConfigurationSetting.setting(false);

  /**
   * Keep this key untranslated; the NON-NLS marker excludes it from externalization.
   */
  public static final String REST_ENABLED_SQL = "restEnabledSql.active"; //$NON-NLS-1$
  /**
   * Feature is disabled by default
   */
  @Named(REST_ENABLED_SQL)
  private static final ConfigurationSetting _REST_ENABLED_SQL = ConfigurationSetting.setting(false);


}
