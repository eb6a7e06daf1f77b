package oracle.dbtools.installer.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.cmdline.annotations.Option;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * This class performs the process required to create the ORDS schema
 * and then process all the containers within the database.
 * If the restart option is specified then the database containers to be
 * processed are obtained from the restart file.
 */
@Provides
@Command(
    name = "schema",
    description = @TranslatableText(type = SetupMessages.class, id = "SCHEMA_DESCR"),
    options = {
        @Option(
            name = "parameterFile",
            description = @TranslatableText(type = SetupMessages.class, id = "PARAMETERFILE")),
        @Option(
            name = "logDir",
            description = @TranslatableText(type = SetupMessages.class, id = "INSTALL_LOGDIR")),
        @Option(
            name = "silent",
            hasArgument = false,
            description = @TranslatableText(type = SetupMessages.class, id = "SILENT_OPTION")),
        @Option(
            name = "restart",
            hasArgument = false,
            description = @TranslatableText(type = SetupMessages.class, id = "RESTART_ONLY_OPTION")),
        @Option(
            name = "restartFile",
            description = @TranslatableText(type = SetupMessages.class, id = "RESTART_FILE")) })
public class Schema implements CommandProvider {
  /**
   * The constructor receives the location of the war file
   *
   * @param war
   *          the java Path to the war
   */
  @Inject
  Schema(@Named("war") final Path war) {
    this.war = war;
  }

  /**
   * Execute the schema install or upgrade
   *
   * @param values
   *          installation parameters
   * @throws Exception
   *           indicate failure
   */
  @Override
  public void execute(Map<String, Object> values) throws Exception {

    // check if the user wants to restart the schema install or upgrade
    boolean restart = values.get("restart") != null && (Boolean) values.get("restart");
    // Retrieve the installation parameters
    Map<String, String> installParams = SetupUtils.getInstallerParameters(war, values);
    // Silent mode comes from install.type in the resolved parameters, not from the raw option
    // values.
    boolean silentMode = InstallParams.isSilentMode(installParams);
    // Restart and schema-only are exclusive. A restart sets restart.only and leaves schema.only
    // unset, which sends installOrUpgrade to restartProcessingContainers.
    if (restart) {
      // user requested to restart the containers previously terminated
      String restartFile = (String) values.get("restartFile");
      if (NullOrEmpty.nullOrEmpty(restartFile)) {
        throw new Exception(SetupMessages.getString("ERR_MISSING_RESTART_FILE"));
      }

      // set the restart file to be used
      installParams.put("restart.file", restartFile);

      // validate the containers from the restart file
      validateRestartProperties(installParams);

      // Restart the list of containers
      installParams.put("restart.only", "true");
    } else {
      // Indicate that this should only perform the database logic to install
      // or upgrade the ORDS schema and not the database objects
      installParams.put("schema.only", "true");
    }

    installOrUpgrade(installParams, silentMode);
  }


  /**
   * The function for calling the schema install upgrade logic
   * within this source
   * @param war where ORDS resides
   * @param installParams the parameters to carry out the process
   * @param silentMode is this silent mode
   * @throws InstallerException
   */
  public static void schemaInstallUpgrade(final Path war, Map<String, String> installParams,
      boolean silentMode) throws InstallerException {
    // This forces schema-only processing, so the install or upgrade decision is made instead of a
    // container restart.
    installParams.put("schema.only", "true");
    new Schema(war).installOrUpgrade(installParams, silentMode);
  }

  /**
   * Installs or upgrade ORDS schemas in the database.
   *
   * @param installParams
   *
   */
  private void installOrUpgrade(Map<String, String> installParams, boolean silentMode)
      throws InstallerException {
    Console console = Console.instance();

    Connection conn = null;
    try {

      // Without a bequeath connection, the database settings are gathered first. With one, in
      // silent mode, rest.services.ords.add defaults to true unless it was already given.
      if (!Boolean.valueOf(installParams.get("bequeath.connect"))) {
        // 0. setting database configuration parameters in the installation
        // parameters
        SetupDBConn.databaseConf(console, installParams, silentMode);
      } else if (silentMode &&
          !installParams.containsKey("rest.services.ords.add")) {
        // set rest.services.ords.add to true for bequeath connection
        // in silent mode
        installParams.put("rest.services.ords.add", "true");
      }

      // 1. connect with the higher privileged user
      conn = UserConnect.privilegedUserConnect(console, installParams, true);

      // A null connection or installer "skip" ends the run quietly. The public user step and
      // SchemaSetup.install are then skipped.
      if ((conn == null) || "skip".equals(installParams
          .get("installer")))
        return;

      // CDB or PDB
      if (Boolean.valueOf(installParams.get("schema.only"))) {
        // 2. determine whether to install or upgrade
        String processType = CdbPdbSetup.getInstallOrUpgrade(conn, installParams);

        LOG.fine("Processing type is " + processType);
      } else {
        // process the containers taken from the restart file
        CdbPdbSetup.restartProcessingContainers(conn, installParams);
      }

    } catch (Exception e) {
      // Every failure reaches the caller as InstallerException. Existing ones are rethrown without
      // wrapping.
      if (e instanceof InstallerException) {
        throw (InstallerException) e;
      } else {
        throw new InstallerException(e);
      }

    } finally {
      // The privileged connection is closed here, before the public user prompt and the schema
      // install.
      Closeables.close(conn);
    }

    // 3. Check if the public user name and password are needed
    if (requiresPublicUser(installParams)) {
      // set public username
      installParams.put("user.name.public", "ORDS_PUBLIC_USER");
      // The prompt honours silentMode, and the username is fixed before the password is requested.
      SetupUtils.settingPassword(console, installParams, "ORDS_PUBLIC_USER",
          "user.public.password", false, silentMode);
    }

    try {
      // 4. Install or Upgrade schemas in the database
      SchemaSetup.install(war, installParams);
    } catch (Exception e) {
      if (e instanceof InstallerException) {
        throw (InstallerException) e;
      } else {
        throw new InstallerException(e);
      }
    }

  }

  // True for install and cdb.install. For cdb.upgrade it is true only when containers.info
  // contains "install" anywhere in its text.
  private boolean requiresPublicUser(final Map<String, String> installParams) {
    final String installerType = installParams.get("installer");

    if (!NullOrEmpty.nullOrEmpty(installerType)) {
      // normal install
      if (installerType.equals("install") ||
          installerType.equals("cdb.install")) {
        return true;
      }

      // install after upgrade
      if (installerType.equals("cdb.upgrade")) {
        final String containerInfo = installParams.get("containers.info");

        if (!NullOrEmpty.nullOrEmpty(containerInfo) &&
            containerInfo.contains("install")) {
          return true;
        }

      }
    }

    return false;
  }

  // The restart file must exist and must hold a non-empty container.process.list.
  // container.completed.list is optional and is copied as is, even when empty.
  private void validateRestartProperties(final Map<String, String> installParams)
      throws IOException {

    final Properties prop = getProperties(installParams.get("restart.file"));
    if (prop.containsKey("container.process.list")) {

      // add to the installation parameters the list of containers
      // still pending processing or being processing when the process was terminated
      if (!NullOrEmpty.nullOrEmpty(prop.getProperty("container.process.list"))) {
        installParams.put("container.process.list",
            prop.getProperty("container.process.list"));
      } else {
        throw new IOException(SetupMessages.format("ERR_RESTART_MISSING_VALUE",
            "container.process.list"));
      }

      // add to the installation parameters the list of containers
      // that have been completed prior to the process termination
      if (prop.containsKey("container.completed.list")) {
        installParams.put("container.completed.list",
            prop.getProperty("container.completed.list"));
      }
    } else {
      throw new IOException(SetupMessages.format("ERR_RESTART_MISSING_PROPERTY",
          "container.process.list"));
    }
  }

  // A missing file raises IOException naming it; a null name is reported as empty.
  private Properties getProperties(String filename) throws IOException {
    Properties properties = new SortedProperties();
    File file = Files.file(filename);
    if (file.exists()) {
      InputStream in = null;
      try {
        in = Files.inputStream(file);
        properties.load(in);
      } finally {
        Closeables.close(in);
      }
    } else {
      throw new IOException(SetupMessages.format("ERR_RESTART_FILE_NOT_EXIST",
          (filename != null) ? filename : ""));
    }
    return properties;
  }


  private static final Log LOG = Log.get(Schema.class);
  private final Path war;

}
