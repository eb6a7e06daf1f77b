/*
 * Runs the install command. It inspects the configuration folder to choose at most one follow-up
 * command (verify-schema, migrate, migrateV2 or setup) and runs it, then decides whether to start
 * standalone mode. Follow-up commands are read as classes from the incoming values map under those
 * names and built through the injected Factory. The standalone decision is driven by the parameter
 * file's properties, by default params/ords_params.properties beside the war. It may prompt on the
 * console and, when saveParameters is set, write the answer back. Without standalone, cleanup
 * deletes a parameter file whose file.creator is sqldev.
 */
package oracle.dbtools.cmdline;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.di.Factory;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.install.InstallerFilePermission;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.conf.legacy.LegacyConfiguration;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Argument;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.cmdline.annotations.Option;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * execute reads the options and the argument declared here from its values map under these same
 * names.
 */
@Command(name = "install", description = @TranslatableText(type = CommandMessages.class, id = CommandMessages.DEFAULT_CMD_DESCRIPTION),//
options = { //
		@Option(name = "parameterFile", description = @TranslatableText(type = CommandMessages.class, id = CommandMessages.PARAMETERFILE)),
		@Option(name = "saveParameters", hasArgument = false, description = @TranslatableText(type = CommandMessages.class, id = CommandMessages.RECORD_OPTION)),
		@Option(name = "silent", hasArgument = false, description = @TranslatableText(type = CommandMessages.class, id = CommandMessages.SILENT_OPTION)),
		@Option(name = "logDir", description = @TranslatableText(type = CommandMessages.class, id = CommandMessages.INSTALL_LOGDIR)) }, //
arguments = @Argument(name = "installtype", description = @TranslatableText(type = CommandMessages.class, id = CommandMessages.INSTALL_TYPE)))
@Provides
public class DefaultCommand implements CommandProvider {

	// Result of inspecting the configuration folder. It selects the follow-up command in execute
	// and is passed to standalone as config.state text.
	private enum ConfigState {
		CONFIGURED, NEEDS_CONFIG, NEEDS_MIGRATE_V1, NEEDS_MIGRATE_V2, VERIFY_SCHEMA
	}

	private final Path conf;
	private final Factory factory;
	// The war is kept as a File because its parent folder is the base for the default parameter
	// file.
	private final File war;
	private static final String APEX_CONFIG_XML = "apex-config.xml";

	@Inject
	public DefaultCommand(@Named("war") Path war, @Named("conf-folder") Path conf, Factory factory) {
		this.war = war.toFile();
		this.conf = conf;
		this.factory = factory;
	}

	@Override
	public void execute(Map<String, Object> values) throws Exception {
		// A null or empty installtype becomes "simple", and that normalized value is what the
		// follow-up commands and standalone receive.
		String installType = getInstallType((String) values.get("installtype"));
		
		// The follow-up command receives only this subset of the incoming values. Standalone
		// receives a separately built map further down.
		Map<String, Object> requiredValues = Maps.<String,Object>builder()//
				.add("installer", values.get("installer")) //
				.add("installtype", installType)//
				.add("silent",values.get("silent")) //
				.add("parameterFile",values.get("parameterFile")) //
				.add("saveParameters", values.get("saveParameters"))//
				.add("logDir",values.get("logDir")) //
				.build();
		
		// 1) In config dir ?
		ConfigState state = configState(conf);
		// At most one follow-up command runs here, before the standalone decision. An exception
		// thrown by that command ends execute before any standalone step.
		switch (state) {
		case VERIFY_SCHEMA: {
			CommandProvider verifySchema = command(values, "verify-schema");
			verifySchema.execute(requiredValues);
			break;
		}
		case NEEDS_MIGRATE_V1: {
			CommandProvider migrate = command(values, "migrate");
			migrate.execute(requiredValues);
			break;
		}
		case NEEDS_MIGRATE_V2: {
			CommandProvider migrateV2 = command(values, "migrateV2");
			migrateV2.execute(requiredValues);
			break;
		}
		case NEEDS_CONFIG: {
			CommandProvider setup = command(values, "setup");
			setup.execute(requiredValues);
			break;
		}
		}
		// 2)Do we prompt user?
		String paramFile = getParamFile(values);
		// When the file does not exist the properties are empty, so every lookup below returns
		// null.
		Properties installProps = getProperties(paramFile);
		// A missing silent option counts as false, and a present value is unboxed from Boolean.
		boolean silent = (values.get("silent") != null) ? (boolean) values.get("silent") : false;
		
		boolean startStandalone = false;
		// an already configured install reuses existing standalone settings, unless silent, advanced or created by sqldev
		if (state == ConfigState.VERIFY_SCHEMA)
		{
			// Here the folder is already configured. Example: installtype simple, not silent, and
			// file.creator unset means standalone starts only if
			// conf/standalone/standalone.properties exists, with no prompt. A silent, advanced or
			// sqldev-created install falls back to asking or to reading standalone.mode.
			if (!isSqlDevCreator(installProps) && !silent && !ADVANCED.equals(installType)) {
				startStandalone = standalonePropertiesExist();
			} else {
				startStandalone = standaloneModeParameter(values, installProps, paramFile);
			}
		} else {
			startStandalone = standaloneModeParameter(values, installProps, paramFile);
		}
		if (startStandalone) {
			// Standalone receives the loaded properties object itself and the state name, for
			// example "VERIFY_SCHEMA".
			Map<String, Object> standAloneValues = Maps.<String, Object>builder()//
					.add("installtype",installType)//
					.add("parameterFile",values.get("parameterFile")) //
					.add("saveParameters", values.get("saveParameters"))//
					.add("install.params", installProps)//
					.add("config.state", state.toString())//
					.build();
			CommandProvider standalone = command(values, "standalone");
			standalone.execute(standAloneValues);
		} else {
			// Cleanup runs only when standalone is not started.
			cleanup(installProps, paramFile);
		}
	}

	Path apexConfigXml(Path home) {
		return home.resolve(APEX_CONFIG_XML);
	}

	@SuppressWarnings("unchecked")
	private CommandProvider command(Map<String, Object> cmds, String cmdName) {
		// The values map holds command classes keyed by command name. A name with no entry yields
		// null, which is handed to the factory as is.
		Class<CommandProvider> type = (Class<CommandProvider>) cmds.get(cmdName);
		return factory.newInstance(type);
	}

	private ConfigState configState(Path location) throws Exception {
		// The configured check comes first. A configured folder that isMigrateV2 gives
		// NEEDS_MIGRATE_V2, and otherwise VERIFY_SCHEMA. An unconfigured folder that contains
		// apex-config.xml gives NEEDS_MIGRATE_V1. A missing or bare folder gives NEEDS_CONFIG.
		if (Files.exists(location)) {
			if (configured(location)) {
				if (needsMigrateV2(location)) {
					return ConfigState.NEEDS_MIGRATE_V2;
				}
				return ConfigState.VERIFY_SCHEMA;
			}
			if (needsMigrateV1(location))
				return ConfigState.NEEDS_MIGRATE_V1;
			return ConfigState.NEEDS_CONFIG;
		}
		return ConfigState.NEEDS_CONFIG;
	}

	private boolean configured(Path home) {
		return LegacyConfiguration.isConfigured(home);
	}

	private boolean needsMigrateV1(Path home) {
		final Path apexConfig = apexConfigXml(home);
		return Files.exists(apexConfig);
	}

	private boolean needsMigrateV2(Path home) throws  Exception {
			return LegacyConfiguration.isMigrateV2(home);
	}

	private boolean standalonePropertiesExist() throws IOException {
		Path path = conf.resolve(STANDALONE_PROPERTIES);
		if (Files.exists(path)) {
			return true;
		} else {
			return false;
		}
	}
	
	
	private boolean standaloneModeParameter(Map<String, Object> values, Properties props,String paramFileName ) throws IOException {

		// The value is captured before anything changes, so it can later be compared with the
		// final choice to decide whether to rewrite the file.
		String standaloneMode = (String)props.get("standalone.mode");
		boolean isStandalone;
		boolean simpleInstall = isSimpleInstall(values);
	    Console console = Console.instance();
	    // We should prompt if the install is simple but standalone.mode is empty
	    boolean prompt = (!simpleInstall || promptMissingParam(values, props, "standalone.mode"))  && console != null;

	    if (prompt) {
	        String choice = STANDALONE.prompt(console);
	        // Only the answer "1" selects standalone, and any other answer counts as no.
	        if ("1".equals(choice)) {
	        	isStandalone = true;
			} else {
				isStandalone = false;
			}
	    } else {
	        if (!simpleInstall) {
	            // Reached by a non-simple install when no console is available.
	            throw new InstallerException(CommandMessages.getString(CommandMessages.ERR_NO_CONSOLE));
	        } else {
		        String isStandaloneStr = props.getProperty("standalone.mode");
		        if (NullOrEmpty.nullOrEmpty(isStandaloneStr)) {
		            throw new InstallerException(CommandMessages.format(CommandMessages.ERR_MISSING_PARAM, "standalone.mode"));
		        }
		        // Only the exact lowercase "true" or "false" is accepted, so "TRUE" or "yes" fails
		        // with ERR_PARAM_INVALID_VALUE.
		        if ("true".equals(isStandaloneStr) || "false".equals(isStandaloneStr)) {
		        	isStandalone=Boolean.valueOf(isStandaloneStr);	
		        } else {
		            throw new InstallerException(CommandMessages.format(CommandMessages.ERR_PARAM_INVALID_VALUE, "standalone.mode", isStandaloneStr));
		            
		        }
	        }
	    }

	    boolean saveParameters = (values.get("saveParameters") != null) ? (boolean) values.get("saveParameters") : false;
	    // The file is rewritten only when a file name exists, saveParameters is set, and the
	    // stored value was blank or differs from the choice. Example: a stored false with the
	    // answer 1 writes standalone.mode=true.
	    if (!NullOrEmpty.nullOrEmpty(paramFileName) && saveParameters && 
	    		(NullOrEmpty.nullOrEmpty(standaloneMode)   ||  Boolean.parseBoolean(standaloneMode) != isStandalone)) {
	        props.put("standalone.mode", Boolean.toString(isStandalone));
	        writeProperties(props,paramFileName);
	    }
		return isStandalone ;
	}

	private String getParamFile(Map<String, Object> values) throws IOException {
		String paramFile = (String) values.get("parameterFile");
		if (!NullOrEmpty.nullOrEmpty(paramFile)) {
			File pFile = Files.file(paramFile);
			// An explicitly named parameter file must exist, but the default path below may be
			// absent because getProperties tolerates a missing file.
			if (!pFile.exists()) {
				throw new IOException(CommandMessages.getString(CommandMessages.ERR_FILE_NOT_FOUND));
			}
		} else {
			// The default is the absolute path of params/ords_params.properties under the war's
			// parent folder.
			paramFile = Files.file(war.getParentFile(), "params/ords_params.properties").getAbsolutePath();
		}
		return paramFile;
	}

	private String getInstallType(String installType) {
		if (NullOrEmpty.nullOrEmpty(installType)) {
			return "simple";
		} else {
			return installType;
		}
	}

	private Properties getProperties(String filename) throws IOException {
		Properties properties = new SortedProperties();
		if (!NullOrEmpty.nullOrEmpty(filename)) {
			File file = Files.file(filename);
			if (file.exists()) {
				InputStream in = null;
				try {
					in = Files.inputStream(file);
					properties.load(in);
				} finally {
					// The stream is closed in finally, so it is released even when load throws.
					Closeables.close(in);
				}
			}
		}
		return properties;
	}

	private void writeProperties(Properties properties, String filename) throws IOException {
		if (!NullOrEmpty.nullOrEmpty(filename)) {
			if (properties != null) {
				File file = Files.file(filename);
				OutputStream out = null;
				try {
					out = Files.outputStream(file);
					properties.store(out, null);
					// The file's permissions are adjusted by InstallerFilePermission after the
					// properties are stored, while the stream is still open.
					InstallerFilePermission.parameterFilePermision(file.toPath());
				} finally {
					Closeables.close(out);
				}
			}
		}
	}
	
    private void cleanup(Properties props, String filename)  throws IOException {
        // The parameter file is deleted only when its file.creator is exactly "sqldev".
        if (!NullOrEmpty.nullOrEmpty(filename) && (props != null) && isSqlDevCreator(props)) {
            File sqldevFile = Files.file(filename);
            if (sqldevFile.exists()) {
                sqldevFile.delete();
            }
        }
    }
	
	private boolean isSimpleInstall(Map<String, Object> values) {

		String installType = (String) values.get("installtype");
		// Reads the raw installtype, so a null or empty value counts as simple, which matches the
		// default chosen by getInstallType.
		if (!NullOrEmpty.nullOrEmpty(installType) && !"simple".equals(installType)) {
			return false;
		} else {
			return true;
		}
	}

	private boolean promptMissingParam(Map<String, Object> values, Properties props, String key)  {
		boolean silentOption;
		
		silentOption = (values.get("silent") != null) ? (boolean) values.get("silent") : false;	
		// Returns true only for a non-silent simple install whose property is null or empty.
		if (!silentOption && isSimpleInstall(values)) {
			String param = props.getProperty(key);
			if (NullOrEmpty.nullOrEmpty(param)) {
				return true;
			}
		}
		return false;
	}
	
    private boolean isSqlDevCreator(Properties props)  {
        String paramCreator = (String) props.get("file.creator");
        if ("sqldev".equals(paramCreator)) {
            return true;
        } else {
            return false;
        }
    }

	// The standalone prompt is built once and shared, using the PROMPT_START_STANDALONE message
	// key.
	private static final Prompt STANDALONE = Prompt.prompt(CommandMessages.PROMPT_START_STANDALONE,"1", "1", "2");
	// This path is resolved against the conf folder.
	private static final String STANDALONE_PROPERTIES = "standalone/standalone.properties";
	private static final String ADVANCED = "advanced";
}
