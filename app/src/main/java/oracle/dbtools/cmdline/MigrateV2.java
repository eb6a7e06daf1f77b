/*
 * Moves a version 2 configuration folder into the current layout in one run. The defaults file is
 * copied whole into the global settings. Each pool file under conf/ is rewritten, with its
 * password encoded, to its own pool file. The defaults file is renamed only after every write has
 * succeeded, so if any read or write throws, the folder keeps its old layout and the command can
 * be run again.
 */
package oracle.dbtools.cmdline;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.legacy.LegacyConfiguration;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Turns the version 2 layout, {@code defaults.xml} and {@code conf/<pool>.xml}, into the current
 * one: {@code global/settings.xml} and {@code databases/<pool>/pool.xml}. {@code defaults.xml} is
 * then renamed, so that the folder is no longer read as the old layout.
 */
@Command(name = "migrateV2", description = @TranslatableText(type = CommandMessages.class, id = CommandMessages.MIGRATE_V2_DESCRIPTION))
@Provides
public class MigrateV2 implements CommandProvider {

	@Inject
	MigrateV2(@Named("conf-folder") Path conf, Log log) {
		this.conf = conf;
		this.log = log;
	}

	@Override
	public void execute(Map<String, Object> values) throws Exception {
		Path defaults = conf.resolve(LegacyConfiguration.V2_DEFAULTS);
		ConfigurationMap.read(defaults).write(conf.resolve("global").resolve(LegacyConfiguration.SETTINGS));
		// A folder without a conf/ subfolder has no pools, so only the global settings are carried
		// over.
		if (Files.isDirectory(conf.resolve("conf"))) {
			try (DirectoryStream<Path> pools = Files.newDirectoryStream(conf.resolve("conf"), "*.xml")) {
				for (Path file : pools) {
					ConfigurationMap pool = ConfigurationMap.read(file);
					String name = file.getFileName().toString();
					// The pool name is the file name minus the four-character ".xml" suffix that
					// the glob guarantees, so conf/sales.xml becomes databases/sales/pool.xml; a
					// password already starting with "@" is kept as it is.
					pool.modify().add(Setup.PASSWORD, Setup.password(pool.get(Setup.PASSWORD))).build()
							.write(Setup.pool(conf, name.substring(0, name.length() - 4)));
				}
			}
		}
		// With no replace option, Files.move throws if a defaults.xml.migrated already exists,
		// after the new files have been written.
		Files.move(defaults, defaults.resolveSibling(LegacyConfiguration.V2_DEFAULTS + ".migrated"));
		log.info(CommandMessages.format(CommandMessages.MIGRATED, conf));
	}

	private final Path conf;
	private final Log log;
}
