package oracle.dbtools.cmdline;

import java.io.File;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.install.InstallerFilePermission;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.legacy.LegacyConfiguration;
import oracle.dbtools.installer.config.InstallParams;
import oracle.dbtools.installer.config.Schema;
import oracle.dbtools.installer.config.SetupUtils;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.cmdline.annotations.Option;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Turns an empty or missing configuration folder into a configured one: the global settings and
 * the default pool with the connection settings, taken from the parameter file, else asked for on
 * the console unless silent. Then installs or upgrades the product schema in the pool's database.
 */
@Command(name = "setup", description = @TranslatableText(type = CommandMessages.class, id = CommandMessages.SETUP_DESCRIPTION),//
options = { //
		@Option(name = "parameterFile", description = @TranslatableText(type = CommandMessages.class, id = CommandMessages.PARAMETERFILE)),
		@Option(name = "saveParameters", hasArgument = false, description = @TranslatableText(type = CommandMessages.class, id = CommandMessages.RECORD_OPTION)),
		@Option(name = "silent", hasArgument = false, description = @TranslatableText(type = CommandMessages.class, id = CommandMessages.SILENT_OPTION)),
		@Option(name = "logDir", description = @TranslatableText(type = CommandMessages.class, id = CommandMessages.INSTALL_LOGDIR)) })
@Provides
public class Setup implements CommandProvider {

	@Inject
	Setup(@Named("war") Path war, @Named("conf-folder") Path conf, @Optional Console console, Log log) {
		this.war = war;
		this.conf = conf;
		this.console = console;
		this.log = log;
	}

	@Override
	public void execute(Map<String, Object> values) throws Exception {
		File file = parameterFile(war, (String) values.get("parameterFile"));
		Properties params = new SortedProperties();
		if (file.exists()) {
			try (InputStream in = Files.inputStream(file)) {
				params.load(in);
			}
		}
		boolean ask = console != null && !Boolean.TRUE.equals(values.get("silent"));
		boolean asked = false;
		ConfigurationMap.Builder pool = ConfigurationMap.empty().modify();
		for (String key : new String[] { CUSTOM_URL, DRIVER_NAME }) {
			if (!NullOrEmpty.nullOrEmpty(params.getProperty(key))) {
				pool.add(key, params.getProperty(key));
			}
		}
		// A custom URL stands for the host, port and service name.
		for (int i = NullOrEmpty.nullOrEmpty(params.getProperty(CUSTOM_URL)) ? 0 : 3; i < CONNECTION.length; i++) {
			String key = CONNECTION[i];
			String value = params.getProperty(key);
			if (NullOrEmpty.nullOrEmpty(value) && ask) {
				value = key.equals(PASSWORD) ? password(readPassword(CommandMessages.getString(prompt(key)) + ": "))
						: Prompt.prompt(prompt(key), DEFAULTS[i]).prompt(console);
				if (!NullOrEmpty.nullOrEmpty(value)) {
					params.setProperty(key, value);
					asked = true;
				}
			}
			if (NullOrEmpty.nullOrEmpty(value)) {
				throw new InstallerException(CommandMessages.format(CommandMessages.ERR_MISSING_PARAM, key));
			}
			pool.add(key, key.equals(PASSWORD) ? password(value) : value);
		}
		if (asked && Boolean.TRUE.equals(values.get("saveParameters"))) {
			try (OutputStream out = Files.outputStream(file)) {
				params.store(out, null);
			}
			InstallerFilePermission.parameterFilePermision(file.toPath());
		}
		Path settings = conf.resolve("global").resolve(LegacyConfiguration.SETTINGS);
		if (!Files.exists(settings)) {
			ConfigurationMap.empty().write(settings);
		}
		pool.build().write(pool(conf, "default"));
		log.info(CommandMessages.format(CommandMessages.CONFIGURED, conf));
		// The schema step: the pool's user is the product's public user, with the pool's password.
		Map<String, String> install = SetupUtils.getInstallerParameters(war, values);
		params.forEach((key, value) -> install.put((String) key, (String) value));
		install.put("user.public.password", password(params.getProperty(PASSWORD)));
		Schema.schemaInstallUpgrade(war, install, !ask);
		if (Boolean.TRUE.equals(values.get("saveParameters"))) {
			InstallParams.writeInstallProperties(install);
		}
	}

	/**
	 * The parameter file named on the command line, which must exist, else the one in params/ beside
	 * the jar.
	 */
	static File parameterFile(Path war, String name) throws IOException {
		if (NullOrEmpty.nullOrEmpty(name)) {
			return Files.file(war.toFile().getParentFile(), "params/ords_params.properties");
		}
		File file = Files.file(name);
		if (!file.exists()) {
			throw new IOException(CommandMessages.getString(CommandMessages.ERR_FILE_NOT_FOUND));
		}
		return file;
	}

	/**
	 * A password in the settings' encoding: "@" before its encoded form, unless it already is.
	 */
	static String password(String value) {
		return NullOrEmpty.nullOrEmpty(value) || value.startsWith("@") ? value : "@" + Passwords.goingOut(value);
	}

	/**
	 * The answer to a password prompt; none at the end of the stream consoles' input, which they
	 * report as an error.
	 */
	private char[] readPassword(String prompt) {
		try {
			return console.readPassword(prompt);
		} catch (IOError e) {
			return null;
		}
	}

	private static String password(char[] clear) {
		return clear == null ? null : password(new String(clear));
	}

	static Path pool(Path conf, String name) {
		return conf.resolve("databases").resolve(name).resolve("pool.xml");
	}

	private static String prompt(String key) {
		return "PROMPT_" + key.replace('.', '_').toUpperCase();
	}

	private final Path war;
	private final Path conf;
	private final Console console;
	private final Log log;

	static final String PASSWORD = "db.password";
	private static final String CUSTOM_URL = "db.customURL";
	private static final String DRIVER_NAME = "jdbc.driverName";
	private static final String[] CONNECTION = { "db.hostname", "db.port", "db.servicename", "db.username", PASSWORD };
	private static final String[] DEFAULTS = { "localhost", "1521", null, null, null };
}
