package oracle.dbtools.conf;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.injector.Injector;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Puts the settings into a scope under their names: every setting that a service type declares,
 * with its configured value converted to the type of its default, else its default, and every
 * other configured setting as text. {@code ${name}} in a value is replaced by the setting of that
 * name. The configuration itself is registered as the Configuration.
 */
public class ConfigurationSettings {
    public ConfigurationSettings(Log log, Configuration conf) {
        this.log = log;
        this.conf = conf;
    }

    public Services.Builder inject(Services.Builder services) {
        Set<String> declared = new HashSet<>();
        for (Class<?> type : services.services()) {
            for (Map.Entry<String, ConfigurationSetting> setting : ConfigurationSetting.settings(type).entrySet()) {
                String name = setting.getKey();
                Object value = setting.getValue().defaultValue();
                String configured = conf.get(name);
                if (configured != null) {
                    try {
                        value = value == null ? expand(configured) : Injector.convert(expand(configured), value.getClass());
                    } catch (IllegalArgumentException e) {
                        log.warning("The value of " + name + " is not valid, the default " + value + " is used: " + configured);
                    }
                } else if (value instanceof String) {
                    value = expand((String) value);
                }
                if (value != null) {
                    services.set(TypeQualifier.named(value.getClass(), name), value);
                }
                declared.add(name);
            }
        }
        for (String name : conf.propertyNames()) {
            if (!declared.contains(name)) {
                services.set(TypeQualifier.named(String.class, name), expand(conf.get(name)));
            }
        }
        return services.set(Configuration.class, conf);
    }

    private String expand(String value) {
        Matcher m = VARIABLE.matcher(value);
        StringBuffer b = new StringBuffer();
        while (m.find()) {
            String replacement = conf.get(m.group(1));
            m.appendReplacement(b, Matcher.quoteReplacement(replacement == null ? m.group() : replacement));
        }
        return m.appendTail(b).toString();
    }

    private final Log log;
    private final Configuration conf;
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");
}
