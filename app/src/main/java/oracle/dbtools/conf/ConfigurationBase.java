package oracle.dbtools.conf;

import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Reads password settings, which settings files store as {@code @} followed by their
 * {@link Passwords#goingOut} form.
 */
public abstract class ConfigurationBase implements Configuration {
    @Override
    public String getPassword(String name) {
        String value = get(name);
        return value != null && value.startsWith("@") ? Passwords.comingIn(value.substring(1)) : value;
    }
}
