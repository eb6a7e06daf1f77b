package oracle.dbtools.cmdline;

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
 * Turns the oldest layout, one settings file {@code apex-config.xml} at the folder's top, into the
 * current one: its {@code db.*} and {@code jdbc.*} settings make the default pool, the others the
 * global settings. The old file is left in place; the global settings make the folder configured.
 */
@Command(name = "migrate", description = @TranslatableText(type = CommandMessages.class, id = CommandMessages.MIGRATE_DESCRIPTION))
@Provides
public class Migrate implements CommandProvider {

	@Inject
	Migrate(@Named("conf-folder") Path conf, Log log) {
		this.conf = conf;
		this.log = log;
	}

	@Override
	public void execute(Map<String, Object> values) throws Exception {
		ConfigurationMap old = ConfigurationMap.read(conf.resolve("apex-config.xml"));
		ConfigurationMap.Builder global = ConfigurationMap.empty().modify();
		ConfigurationMap.Builder pool = ConfigurationMap.empty().modify();
		for (String name : old.propertyNames()) {
			(name.startsWith("db.") || name.startsWith("jdbc.") ? pool : global).add(name, old.get(name));
		}
		pool.add(Setup.PASSWORD, Setup.password(old.get(Setup.PASSWORD))).build().write(Setup.pool(conf, "default"));
		global.build().write(conf.resolve("global").resolve(LegacyConfiguration.SETTINGS));
		log.info(CommandMessages.format(CommandMessages.MIGRATED, conf));
	}

	private final Path conf;
	private final Log log;
}
