package oracle.dbtools.installer.config;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.install.VersionFormat;

/**
 * Decides the installer type for a database, taken as one container: "install" without the
 * product schema, "upgrade" when the version it records in ORDS_METADATA.SCHEMA_VERSION is
 * older than product.version, else "current". The type goes into the parameter installer, the
 * recorded version into schema.version.
 */
class CdbPdbSetup {
  static String getInstallOrUpgrade(Connection conn, Map<String, String> installParams) throws SQLException {
    String version = installedVersion(conn);
    String type = version == null ? "install"
        : VersionFormat.isEarlierVersion(version, installParams.get("product.version")) ? "upgrade" : "current";
    if (version != null) {
      installParams.put("schema.version", version);
    }
    installParams.put("installer", type);
    return type;
  }

  /**
   * The same decision as the public user, who is granted the version table.
   */
  static String getInstallOrUpgradeForPubUser(Connection conn, Map<String, String> installParams) throws SQLException {
    return getInstallOrUpgrade(conn, installParams);
  }

  /**
   * Processes the database again when its container (CON_NAME) is among those of
   * container.process.list not in container.completed.list; else skips it.
   */
  static void restartProcessingContainers(Connection conn, Map<String, String> installParams) throws SQLException {
    List<String> pending = names(installParams.get("container.process.list"));
    pending.removeAll(names(installParams.get("container.completed.list")));
    if (pending.contains(query(conn, "SELECT SYS_CONTEXT('USERENV', 'CON_NAME') FROM DUAL").toUpperCase())) {
      getInstallOrUpgrade(conn, installParams);
    } else {
      installParams.put("installer", "skip");
    }
  }

  /**
   * Validates an installed schema; without one there is nothing to validate.
   */
  static void retrieveValidateParams(Connection conn, Map<String, String> installParams) throws Exception {
    String version = installedVersion(conn);
    if (version == null) {
      throw new InstallerException(SetupMessages.format("ERR_NOT_INSTALLED", installParams.get("product.name")));
    }
    installParams.put("schema.version", version);
    installParams.put("installer", "validate");
  }

  private static String installedVersion(Connection conn) throws SQLException {
    return "0".equals(query(conn, "SELECT COUNT(*) FROM ALL_TABLES WHERE OWNER = 'ORDS_METADATA' AND TABLE_NAME = 'SCHEMA_VERSION'"))
        ? null : query(conn, "SELECT MAX(VERSION) FROM ORDS_METADATA.SCHEMA_VERSION");
  }

  private static String query(Connection conn, String sql) throws SQLException {
    try (Statement s = conn.createStatement(); ResultSet rs = s.executeQuery(sql)) {
      return rs.next() ? rs.getString(1) : null;
    }
  }

  private static List<String> names(String list) {
    return list == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(list.toUpperCase().split("\\s*,\\s*")));
  }
}
