/*
 * Runs the verify-schema command. It loads the installer parameters for the command's options,
 * then looks up the default pool's configuration and fails when there is none. The pool's password
 * is stored as the public user's password. SchemaSetup.schemaParams then works with the console,
 * the parameters and the pool, after which the installer parameter picks the branch. Install and
 * upgrade go to Schema.schemaInstallUpgrade, and every other value goes to SchemaSetup.install.
 */
package oracle.dbtools.installer.config;

import java.nio.file.Path;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.config.MutableConfigurations;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.cmdline.annotations.Option;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * Compares the schema version of the default pool's database with the product's, signing in as
 * the pool's user, and installs or upgrades the schema when it is missing or older.
 */
@Provides
@Command(name = "verify-schema", description = @TranslatableText(type = SetupMessages.class, id = "VERIFY_SCHEMA_DESCR"),
    options = {
        @Option(name = "parameterFile", description = @TranslatableText(type = SetupMessages.class, id = "PARAMETERFILE")),
        @Option(name = "logDir", description = @TranslatableText(type = SetupMessages.class, id = "INSTALL_LOGDIR")),
        @Option(name = "silent", hasArgument = false, description = @TranslatableText(type = SetupMessages.class, id = "SILENT_OPTION")) })
public class VerifySchema implements CommandProvider {
  // The archive path bound as "war" is handed to each installer step that reads parameters or
  // runs.
  @Inject
  VerifySchema(MutableConfigurations confs, @Named("war") Path war) {
    this.confs = confs;
    this.war = war;
  }

  @Override
  public void execute(Map<String, Object> values) throws Exception {
    // These parameters may already default user.public.password to the file's db.password; the
    // pool's own password replaces that below.
    Map<String, String> installParams = SetupUtils.getInstallerParameters(war, values);
    Configuration pool = confs.get(POOL);
    if (pool == null) {
      throw new InstallerException(SetupMessages.format("ERR_INVALID_DBCONFIG", POOL, POOL));
    }
    // The password is stored with the "@" prefix and encoded, the form UserConnect decodes before
    // connecting.
    if (pool.getPassword("db.password") != null) {
      installParams.put("user.public.password", "@" + Passwords.goingOut(pool.getPassword("db.password")));
    }
    SchemaSetup.schemaParams(Console.instance(), installParams, pool);
    String installer = installParams.get("installer");
    // Only the exact values install and upgrade take this branch, with silent mode read from the
    // parameters; any other value, or none, goes to SchemaSetup.install.
    if ("install".equals(installer) || "upgrade".equals(installer)) {
      Schema.schemaInstallUpgrade(war, installParams, InstallParams.isSilentMode(installParams));
    } else {
      SchemaSetup.install(war, installParams);
    }
  }

  // The name of the pool configuration looked up in confs, also shown twice in the error message.
  private static final String POOL = "default";
  private final MutableConfigurations confs;
  private final Path war;
}
