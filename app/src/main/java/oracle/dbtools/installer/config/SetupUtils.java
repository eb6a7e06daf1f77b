package oracle.dbtools.installer.config;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;

/**
 * The installation parameters of a command, and the values asked for on the console.
 */
public final class SetupUtils {
  private SetupUtils() {
  }

  /**
   * The parameters of the parameter file (the option parameterFile, else the default one) for
   * the command's options: --silent makes the install simple, which asks for nothing, else the
   * install type argument decides. The public user's password defaults to the pool's, db.password.
   */
  public static Map<String, String> getInstallerParameters(Path war, Map<String, Object> values) throws IOException {
    boolean silent = Boolean.TRUE.equals(values.get("silent"));
    Map<String, String> params = InstallParams.getInstallParameters(war.toFile(),
        silent ? "simple" : (String) values.get("installtype"), (String) values.get("parameterFile"),
        (String) values.get("logDir"), silent);
    if (params.containsKey("db.password")) {
      params.putIfAbsent("user.public.password", params.get("db.password"));
    }
    return params;
  }

  /**
   * Asks for the user's password when the parameter is not set and asking is allowed, twice
   * with confirm; stored "@"-encoded.
   */
  static void settingPassword(Console console, Map<String, String> params, String user, String key, boolean confirm,
      boolean silent) throws InstallerException {
    if (NullOrEmpty.nullOrEmpty(params.get(key))) {
      String password = value(console, params, key, user, !silent);
      if (confirm && !password.equals(read(console, key, SetupMessages.format("PROMPT_CONFIRM", user)))) {
        throw new InstallerException(SetupMessages.getString("ERR_PASSWORDS_DIFFER"));
      }
      params.put(key, "@" + Passwords.goingOut(password));
    }
  }

  /**
   * The parameter's value; when it is not set, the answer on the console (if asking is allowed
   * and there is one), else the default. Without any, a missing parameter. A password has no
   * default: dflt names its user in the prompt.
   */
  static String value(Console console, Map<String, String> params, String key, String dflt, boolean ask)
      throws InstallerException {
    String value = params.get(key);
    if (NullOrEmpty.nullOrEmpty(value) && ask && console != null) {
      value = read(console, key, SetupMessages.format(key.endsWith("password") ? "PROMPT_PASSWORD" : "PROMPT_VALUE", key, dflt));
      value = NullOrEmpty.nullOrEmpty(value) && !key.endsWith("password") ? dflt : value;
    }
    if (NullOrEmpty.nullOrEmpty(value)) {
      throw new InstallerException(SetupMessages.format("ERR_MISSING_PARAM", key));
    }
    params.put(key, value);
    return value;
  }

  private static String read(Console console, String key, String prompt) {
    if (key.endsWith("password")) {
      char[] password = console.readPassword(prompt);
      return password == null ? null : new String(password);
    }
    return console.readLine(prompt);
  }
}
