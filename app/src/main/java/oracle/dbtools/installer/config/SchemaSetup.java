package oracle.dbtools.installer.config;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.common.config.db.ConnectionFactory;
import oracle.dbtools.common.config.db.ConnectionFactoryType;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.install.VersionFormat;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.installer.Installer;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Class to setup the database schema in ORDS
 * during installation or upgrade
 * <p>
 * The Schema class calls into this class to do the work
 */
class SchemaSetup {
  /**
   * Install ORDS schemas in the database.
   *
   * @param war
   * @param installParams
   * @throws Exception
   */
  static void install(Path war, Map<String, String> installParams) throws Exception {

    // Null or empty parameters make this a no-op.
    if (NullOrEmpty.nullOrEmpty(installParams)) {
      return;
    }

    final String installer = installParams.get("installer");
    // reset the passwords
    final boolean resetPasswords = Boolean.valueOf(installParams
        .get("reset.passwords"));

    if (!NullOrEmpty.nullOrEmpty(installer)) {

      // reset.passwords forces processing for any installer type except an empty one, because an
      // empty type skips everything.
      if (installer.equals("install")
          || installer.equals("upgrade")
          || installer.equals("cdb.install")
          || installer.equals("cdb.upgrade")
          || installer.equals("cdb.migrate")
          || resetPasswords) {

        // create or update schema
        Installer.process(war, installParams);

      } else if (!installer.equals("skip")) {
        // Any remaining type other than "skip" only logs the version the schema records, and
        // whether it is newer than the product's.
        String version = installParams.getOrDefault("schema.version", installParams.get("product.version"));
        LOG.info(SetupMessages.format(
            VersionFormat.isEarlierVersion(installParams.get("product.version"), version) ? "SCHEMA_VERSION_NEWER" : "SCHEMA_VERSION",
            installParams.get("product.name"),
            version, installParams.get("product.version")));
      }
    }

  }


  /**
   * Get the schema parameters
   *
   * @param console
   * @param installParams
   * @throws Exception
   */
  static void schemaParams(Console console, Map<String, String> installParams) throws Exception {
    schemaParams(console, installParams, null);
  }
  static void schemaParams(Console console, Map<String, String> installParams, Configuration conf) throws Exception {

    // A bequeath connection skips the public user attempt and goes straight to the privileged
    // user.
    if (Boolean.valueOf(installParams.get("bequeath.connect"))) {
      new SchemaSetup().getBeqSchemaParamValues(console, installParams);
    } else {
      // try to connect to the database as public user
      // to see if the password has been set up
      new SchemaSetup().getSchemaParamValues(console, installParams, conf);
    }
  }

  /*
   * It establishes connection with the public user. If that connection failed because of a bad
   * username/password, then connection with the privileged user is established and the
   * processing type is determined with it.
   */
  private String getSchemaParamValues(Console console, Map<String, String> installParams, Configuration conf) throws Exception {

    // required to setup parameters
    installParams.put("installer", null);

    String processType = null;
    boolean failedConn = false;
    boolean connectedAsPrivUser = false;
    Connection conn = null;

    String username = "ORDS_PUBLIC_USER";
    // With a Configuration, the password comes from db.password; otherwise it comes from
    // user.public.password. Either may be "@"-encoded, which getPassword undoes.
    String password = conf != null ? conf.getPassword("db.password") : installParams.get("user.public.password");

    try {
      String errConnMsg = null;

      String url = conf != null ? UserConnect.getDBUrl(conf) : UserConnect.getDBUrl(installParams);
      if (url == null) {
        throw new InstallerException("Cannot get the database url. The url is null.");
      }
      LOG.fine("Url is : " + url);

      ConnectionFactoryType connFactType = conf != null ? ConnectionFactoryType.connectionFactoryType(conf) : UserConnect.getConnectionFactoryType(installParams);
      Class<?> factoryType = connFactType.factoryType();
      Properties props = new Properties();
      try {

         String connPassword = getPassword(password);

        // if the password has been set up, then it connects to the database
        ConnectionFactory connFactory = ConnectionFactory.builder().factoryType(factoryType)
            .user("ORDS_PUBLIC_USER", connPassword).url(url).properties(props)
            .build();

        conn = connFactory.getConnection();

        // set the database url
        installParams.put("db.url", url);
        // db.url and conn.factory.type are recorded only after a successful public user login.
        installParams.put("conn.factory.type", connFactType.moniker());

      } catch (SQLException se) {

        errConnMsg = se.getMessage();

        // The connection is closed before the error chain is examined, so the fallback below can
        // reuse conn.
        Closeables.close(conn);

        int errCode = 0;
        SQLException sqlEx = se;
        // This walks the chained SQLExceptions and stops at the first bad credentials code. If
        // none matches, errCode holds the code of the last link.
        while (sqlEx != null) {
          errCode = sqlEx.getErrorCode();
          // stop at a bad username/passwd error
          if (errCode == INVALID_USERNAME_PASSWORD) {
            break;
          }
          sqlEx = sqlEx.getNextException();
        }
        // connection failed for some reason other that bad username/passwd
        if (errCode != INVALID_USERNAME_PASSWORD) {
          // Any other connection failure marks the installer "skip" so callers stop, and it is
          // rethrown.
          String msg = SetupMessages.format("ERR_CONN_FAILED",
              "ORDS_PUBLIC_USER", url, errConnMsg);
          LOG.warning(msg);
          installParams.put("installer", "skip");
          throw new InstallerException(se);
        }

        // connection failed because of bad username/password
        failedConn = true;
      }

      // Bad credentials fall back to the privileged user. A null connection or "skip" returns null
      // with no processing type.
      if (failedConn) {

        // connect with the privileged user
        conn = UserConnect.privilegedUserConnect(console, installParams, conf, true);
        if (conn == null ||
            "skip".equals(installParams.get("installer"))) {
          return null;
        }

        connectedAsPrivUser = true;

        // CDB or PDB
        processType = CdbPdbSetup.getInstallOrUpgrade(conn, installParams);

      } else {
        // determine the processing type as the public user
        processType = CdbPdbSetup.getInstallOrUpgradeForPubUser(conn, installParams);
      }

      // invalid connection
      if (connectedAsPrivUser &&
          failedConn &&
          ("upgrade".equals(processType) || "cdb.upgrade".equals(processType))) {
        // An upgrade needs the existing public password to work, so failing the public login here
        // is fatal. Install types pass.
        String msg =
            SetupMessages.format("ERR_INVALID_PUB_PASSWORD", (errConnMsg != null) ? errConnMsg
                : "");
        LOG.warning(msg);
        throw new InstallerException(msg);
      }

    } catch (Exception e) {
      // Non-installer exceptions are wrapped so callers see only InstallerException.
      if (e instanceof InstallerException) {
        throw e;
      } else {
        throw new InstallerException(e);
      }
    } finally {
      Closeables.close(conn);
    }

    LOG.fine("Processing type is " + processType);
    return processType;
  }

  /*
   * It establishes connection with the privileged user and determines whether to create or
   * upgrade the database schema.
   */
  private void getBeqSchemaParamValues(Console console, Map<String, String> installParams)
      throws InstallerException {

    String processType = null;
    Connection conn = null;
    try {
      conn = UserConnect.privilegedUserConnect(console, installParams, null, true);
      if ((conn != null) &&
          !"skip".equals(installParams.get("installer"))) {
        processType = CdbPdbSetup.getInstallOrUpgrade(conn, installParams);
      }
    } catch (Exception e) {
      if (e instanceof InstallerException) {
        throw (InstallerException) e;
      } else {
        throw new InstallerException(e);
      }
    } finally {
      Closeables.close(conn);
    }

    LOG.fine("Processing type is " + processType);
  }

  /**
   * Strips the "@" prefix and decodes the rest. Null and unprefixed values are returned unchanged.
   */
  private String getPassword(String value) {
    if (value != null && value.startsWith("@")) {
      value = value.substring(1);
      value = Passwords.comingIn(value);
    }
    return value;
  }


  private static final Log LOG = Log.get(SchemaSetup.class);

  static final int INVALID_USERNAME_PASSWORD = 1017;

}
