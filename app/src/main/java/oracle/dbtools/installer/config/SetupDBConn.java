package oracle.dbtools.installer.config;

import java.util.Map;

import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Console;

/**
 * The database connection settings of the installation parameters.
 */
class SetupDBConn {
  /**
   * Asks for the host, port and service name, unless silent, when the parameters give no URL
   * (db.url, db.customURL, a TNS alias or all three).
   */
  static void databaseConf(Console console, Map<String, String> installParams, boolean silent) throws InstallerException {
    if (UserConnect.getDBUrl(installParams) == null) {
      SetupUtils.value(console, installParams, "db.hostname", "localhost", !silent);
      SetupUtils.value(console, installParams, "db.port", "1521", !silent);
      SetupUtils.value(console, installParams, "db.servicename", null, !silent);
    }
  }
}
