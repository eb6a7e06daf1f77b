/*
 * Opens a JDBC connection as the privileged user of the installation parameters. The user and
 * password are read through SetupUtils.value, which may ask on the console. The URL and connection
 * factory type come from a configuration when one is passed, else from the parameters. On success
 * both are written back into the parameters, so later calls in the same run read them directly.
 * The configuration helper at the end turns the parameters into a Configuration, from which
 * DatabaseURLs and ConnectionFactoryType derive a URL and type when none was recorded.
 */
package oracle.dbtools.installer.config;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.common.config.db.ConnectionFactory;
import oracle.dbtools.common.config.db.ConnectionFactoryType;
import oracle.dbtools.common.config.db.DatabaseURLs;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Connections as the privileged user of the installation parameters, sys.user with sys.password.
 */
public final class UserConnect {
  private UserConnect() {
  }

  /**
   * Callers of this form pass no configuration, so the URL and factory type come from the
   * parameters alone.
   */
  public static Connection privilegedUserConnect(Console console, Map<String, String> installParams, boolean ask)
      throws InstallerException {
    return privilegedUserConnect(console, installParams, null, ask);
  }

  /**
   * Connects to the database of the configuration, else of the parameters, and records its URL
   * and factory type in the parameters. What is missing is asked for on the console when ask is
   * set and the command was not given --silent.
   */
  static Connection privilegedUserConnect(Console console, Map<String, String> installParams, Configuration conf,
      boolean ask) throws InstallerException {
    // Boolean.parseBoolean gives false for null or for any text but "true" in any case, so a
    // missing silent.option leaves ask as the caller gave it.
    ask = ask && !Boolean.parseBoolean(installParams.get("silent.option"));
    String user = SetupUtils.value(console, installParams, "sys.user", null, ask);
    // The user name goes in as dflt only so that the prompt names the user; value() never uses it
    // as a default for a key ending in "password".
    String password = SetupUtils.value(console, installParams, "sys.password", user, ask);
    String url = conf != null ? getDBUrl(conf) : getDBUrl(installParams);
    ConnectionFactoryType type = conf != null ? ConnectionFactoryType.connectionFactoryType(conf)
        : getConnectionFactoryType(installParams);
    // Only the URL is checked here; its absence is reported against db.servicename, the setting
    // SetupDBConn asks for when no URL is given.
    if (url == null) {
      throw new InstallerException(SetupMessages.format("ERR_MISSING_PARAM", "db.servicename"));
    }
    try {
      // A password starting with "@" is in the encoded form that settingPassword and VerifySchema
      // store, so the "@" is dropped and the rest decoded; any other value is used as typed.
      Connection conn = ConnectionFactory.builder().factoryType(type.factoryType())
          .user(user, password.startsWith("@") ? Passwords.comingIn(password.substring(1)) : password).url(url)
          .properties(new Properties()).build().getConnection();
      // These are written only after a successful connect, so a failed attempt records nothing,
      // and later getDBUrl(Map) and getConnectionFactoryType calls return these values instead of
      // deriving them again.
      installParams.put("db.url", url);
      installParams.put("conn.factory.type", type.moniker());
      return conn;
    } catch (SQLException e) {
      // An error code equal to SchemaSetup.INVALID_USERNAME_PASSWORD picks the login message, and
      // any other SQL failure picks the generic one; both carry the user, the URL and the driver's
      // text.
      throw new InstallerException(SetupMessages.format(e.getErrorCode() == SchemaSetup.INVALID_USERNAME_PASSWORD ? "ERR_PRIV_LOGIN" : "ERR_CONN_FAILED", user, url,
          e.getMessage()));
    }
  }

  static String getDBUrl(Configuration conf) {
    return new DatabaseURLs().getURL(conf);
  }

  /**
   * The URL recorded in db.url, else the one the connection settings give.
   */
  static String getDBUrl(Map<String, String> installParams) {
    String url = installParams.get("db.url");
    return url != null ? url : getDBUrl(configuration(installParams));
  }

  /**
   * A type whose moniker equals the recorded conn.factory.type wins; when none matches, the type
   * is derived from the parameters as a configuration.
   */
  static ConnectionFactoryType getConnectionFactoryType(Map<String, String> installParams) {
    for (ConnectionFactoryType type : ConnectionFactoryType.values()) {
      if (type.moniker().equals(installParams.get("conn.factory.type"))) {
        return type;
      }
    }
    return ConnectionFactoryType.connectionFactoryType(configuration(installParams));
  }

  /**
   * Null values are skipped because Properties, a Hashtable, throws NullPointerException on a null
   * value.
   */
  private static Configuration configuration(Map<String, String> installParams) {
    Properties props = new Properties();
    installParams.forEach((k, v) -> {
      if (v != null) {
        props.setProperty(k, v);
      }
    });
    return ConfigurationMap.from(props);
  }
}
