package oracle.dbtools.http;

import javax.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The settings of the request pipeline.
 */
@Provides
public abstract class HttpSettings {
    private HttpSettings() {
    }

    /** Whether error pages show the request's log and the stack trace. */
    public static final String PRINT_DEBUG_TO_SCREEN = "debug.printDebugToScreen";
    @Named(PRINT_DEBUG_TO_SCREEN)
    private static final ConfigurationSetting _PRINT_DEBUG_TO_SCREEN = ConfigurationSetting.setting(false);
}
