/*
 * Declares the standalone server's configuration settings as annotated static ConfigurationSetting
 * fields. Each field is paired with a public name constant under the standalone. prefix and with a
 * description key from StandaloneMessages. Once the fields are initialized, the class itself is
 * handed to ConfigurationSetting.settings to build the map that settings() returns. A second map
 * translates current setting names to the names used by older configurations.
 */
package oracle.dbtools.standalone;

import java.util.Map;

import javax.inject.Named;

import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

@Provides
public abstract class StandaloneSettings
{
    /**
     * The private constructor, together with abstract, keeps this holder from being instantiated
     * or extended elsewhere.
     */
    private StandaloneSettings() {}
    
    private static final String _PREFIX = "standalone.";
    /**
     * Initialized before the context path default below is built, since static fields initialize
     * in textual order.
     */
    private static final String ABBREVIATION = Version.INSTANCE.getProductAbbreviation();
    
    /**
     * Settings without a default are built as global, and those with a default as non-global.
     */
    private static final ConfigurationSetting setting()
    {
        return ConfigurationSetting.setting().global(true).build();
    }
    
    private static final <T> ConfigurationSetting setting(final T defaultValue)
    {
        return ConfigurationSetting.setting().defaultValue(defaultValue).global(false).build();
    }

    // Standalone-specific settings
    public final static String ACCESS_LOG = _PREFIX + "access.log";
        @Named(ACCESS_LOG)
        @ConfigurationSetting.Description(@TranslatableText(type=StandaloneMessages.class, id="ACCESS_LOG"))
        private final static ConfigurationSetting _ACCESS_LOG = setting();
    
    public final static String CONTEXT_PATH = _PREFIX + "context.path";
    	/**
    	 * The default is a slash followed by the product abbreviation.
    	 */
    	@Named(CONTEXT_PATH)
        @ConfigurationSetting.Description(@TranslatableText(type=StandaloneMessages.class, id="CONTEXT_PATH"))
        private final static ConfigurationSetting _CONTEXT_PATH = setting("/"+ABBREVIATION);
    
    public final static String DOC_ROOT = _PREFIX + "doc.root";
    	/**
    	 * The default is kept as literal text containing the ${config.url} placeholder; nothing in
    	 * this class expands it.
    	 */
    	@Named(DOC_ROOT)
        @ConfigurationSetting.Description(@TranslatableText(type=StandaloneMessages.class, id="DOC_ROOT"))
        private final static ConfigurationSetting _DOC_ROOT = setting("${config.url}/global/doc_root");

    public final static String HTTP_PORT = _PREFIX + "http.port";
    	/**
    	 * Defaults to 8080 here; the HTTPS port below defaults to 8443.
    	 */
    	@Named(HTTP_PORT)
        @ConfigurationSetting.Description(@TranslatableText(type=StandaloneMessages.class, id="HTTP_PORT"))
        private final static ConfigurationSetting _HTTP_PORT = setting(8080);
        
    public final static String BIND_HOSTS = _PREFIX + "binds";
        @Named(BIND_HOSTS)
        @ConfigurationSetting.Description(@TranslatableText(type=StandaloneMessages.class, id="BIND_HOSTS"))
        private final static ConfigurationSetting _BIND_HOSTS = setting("0.0.0.0");
        
    /**
     * A name only, with no annotated setting field beside it, like HTTPS_HOST and
     * STATIC_DO_NOT_PROMPT.
     */
    public final static String SCHEME_DO_NOT_PROMPT = _PREFIX + "scheme.do.not.prompt";
    
    public final static String HTTPS_PORT = _PREFIX + "https.port";
    	@Named(HTTPS_PORT)
        @ConfigurationSetting.Description(@TranslatableText(type=StandaloneMessages.class, id="HTTPS_PORT"))
        private final static ConfigurationSetting _HTTPS_PORT = setting(8443);
        
    public final static String HTTPS_CERT = _PREFIX + "https.cert";
        @Named(HTTPS_CERT)
        @ConfigurationSetting.Description(@TranslatableText(type=StandaloneMessages.class, id="SSL_CERT_PATH"))
        private final static ConfigurationSetting _HTTPS_CERT = setting();
        
    public final static String HTTPS_HOST = _PREFIX + "https.host";
        
    public final static String HTTPS_KEY = _PREFIX + "https.cert.key";
        @Named(HTTPS_KEY)
        @ConfigurationSetting.Description(@TranslatableText(type=StandaloneMessages.class, id="SSL_CERT_KEY_PATH"))
        private final static ConfigurationSetting _HTTPS_KEY = setting();
        
    public final static String STATIC_CONTEXT_PATH = _PREFIX + "static.context.path";
    	@Named(STATIC_CONTEXT_PATH)
        @ConfigurationSetting.Description(@TranslatableText(type=StandaloneMessages.class, id="IMAGES_CONTEXT_PATH"))
        private final static ConfigurationSetting _STATIC_CONTEXT_PATH = setting("/i");

    public final static String STATIC_DO_NOT_PROMPT = _PREFIX + "static.do.not.prompt";
        
    public final static String STATIC_PATH = _PREFIX + "static.path";
    	@Named(STATIC_PATH)
        @ConfigurationSetting.Description(@TranslatableText(type=StandaloneMessages.class, id="APEX_IMAGES"))
        private final static ConfigurationSetting _STATIC_PATH = setting();
    	
    public final static String STOP_TIMEOUT = _PREFIX + "stop.timeout";
        @Named(STOP_TIMEOUT)
        @ConfigurationSetting.Description(@TranslatableText(type=StandaloneMessages.class, id="STOP_TIMEOUT"))
        private final static ConfigurationSetting _STOP_TIMEOUT = setting();
        
    /**
     * Declared after every setting field, so by textual initialization order those fields already
     * hold their values when the class is passed in.
     */
    private static final Map<String, ConfigurationSetting> THE_SETTINGS = ConfigurationSetting.settings(StandaloneSettings.class);
    
    /**
     * Arguments alternate a current name and its legacy name. HTTP_PORT, which is
     * standalone.http.port, maps to jetty.port, while the two static-path entries map to
     * themselves.
     */
    private static final Map<String,String> LEGACY_SETTINGS_MAPPING = Maps.toMap
    (
        ACCESS_LOG      , "standalone.access.log",
        CONTEXT_PATH    , "standalone.context.path",
        DOC_ROOT        , "standalone.doc.root",
        HTTP_PORT       , "jetty.port",
        BIND_HOSTS      , "standalone.binds",
        HTTPS_PORT      , "jetty.secure.port",
        HTTPS_CERT      , "ssl.cert",
        HTTPS_KEY       , "ssl.cert.key",
        STATIC_CONTEXT_PATH, STATIC_CONTEXT_PATH,
        STATIC_PATH     , STATIC_PATH,
        STOP_TIMEOUT	, "standalone.stop.timeout"
    );
    
    /**
     * Returns null for a name with no entry, such as standalone.https.host.
     */
    static String legacySettingName(final String setting)
    {
        return LEGACY_SETTINGS_MAPPING.get(setting);
    }
    
    /**
     * Returns the same map, built at class initialization, on every call.
     */
    public static final Map<String, ConfigurationSetting> settings()
    {
        return THE_SETTINGS;
    }

	
}
