/*
 * Defines the global options shared by commands as prebuilt GlobalOption constants, each tagged
 * with @Named under its option name. Their descriptions are translatable CommandMessages entries,
 * several of them formatted with the product name. The private constructor prevents instances, and
 * config, secrets and wallet are also exposed through static accessors.
 */
package oracle.dbtools.cmdline;

import javax.inject.Named;

import oracle.dbtools.common.version.Version;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Standard global options. 
 *
 */
@Provides
public abstract class GlobalOptions {

    public static final String CONFIG = "config";
	public static final String DEBUG = "debug";
	public static final String SECRETS = "secrets";
	public static final String TIMING = "timing";
	public static final String VERBOSE = "verbose";
	public static final String WALLET = "wallet";
	
	public static GlobalOption config() {
		return _CONFIG;
	}

	public static GlobalOption secrets() {
		return _SECRETS;
	}

	public static GlobalOption wallet() {
		return _WALLET;
	}

	private GlobalOptions() {
	}

	/**
	 * Static fields initialize in textual order, so this value must stay declared above the
	 * options that format it into their descriptions, or they would receive null.
	 */
	private static final String _PRODUCT = Version.INSTANCE.getProductName();
	
    @Named("config")
    private static final GlobalOption _CONFIG = GlobalOption.named(CONFIG).description(CommandMessages.from(CommandMessages.CONFIG_OPTION, _PRODUCT)).hasArgument(true).build();
    
    @Named("debug")
    private static final GlobalOption _DEBUG = GlobalOption.named(DEBUG).description(CommandMessages.from(CommandMessages.DEBUG_OPTION, "--verbose")).hasArgument(false).build();
    
    @Named("secrets")
    private static final GlobalOption _SECRETS = GlobalOption.named(SECRETS).description(CommandMessages.from(CommandMessages.SECRETS_OPTION)).hasArgument(true).build();
    
    @Named("timing")
    private static final GlobalOption _TIMING = GlobalOption.named(TIMING).description(CommandMessages.from(CommandMessages.TIMING_OPTION, _PRODUCT)).hasArgument(false).build();
    
    @Named("verbose")
    private static final GlobalOption _VERBOSE = GlobalOption.named(VERBOSE).description(CommandMessages.from(CommandMessages.VERBOSE_OPTION, _PRODUCT)).hasArgument(false).build();
    
	@Named("wallet")
    private static final GlobalOption _WALLET = GlobalOption.named(WALLET).description(CommandMessages.from(CommandMessages.WALLET_OPTION)).hasArgument(true).build();

}
