package oracle.dbtools.installer.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.common.install.InstallConstants;
import oracle.dbtools.common.install.InstallerFilePermission;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.common.version.Version;

/**
 * Builds the installation parameter map from built-in defaults plus either caller properties or a
 * parameter file, and writes the map back to a parameter file. Instances exist only inside this
 * class.
 */
public class InstallParams {
  static Map<String, String> getInstallParameters(File war, String installType, String paramFileName,
      String logDir, boolean silentMode) throws IOException {
    return new InstallParams().getParams(war, installType, paramFileName, null, logDir, silentMode);
  }

  static Map<String, String> getInstallParameters(String installType, String paramFileName,
      String logDir, boolean silentMode) throws IOException {
    return new InstallParams().getParams(null, installType, paramFileName, null, logDir,
        silentMode);
  }

  static Map<String, String> getInstallParameters(String installType, Properties installProps,
      String logDir, boolean silentMode) throws IOException {
    return new InstallParams().getParams(null, installType, null, installProps, logDir, silentMode);
  }

  private InstallParams() {
  }

  /**
   * Order matters. Defaults go in first, so caller or file entries with the same key replace them.
   * The schema password and the oraclescript flag are settled after loading, and silent.option is
   * set last so no input can replace it.
   */
  private Map<String, String> getParams(File war, String installType, String installParamFile,
      Properties installProps, String logDir, boolean silentMode) throws IOException {

    Map<String, String> installParams = new HashMap<String, String>();

    installParams.put("product.name", Version.INSTANCE.getProductName());
    installParams.put("product.abbreviation",
        Version.INSTANCE.getProductAbbreviation());
    installParams.put("product.version", Version.INSTANCE.getVersion());
    installParams.put("schema.name", "ORDS_METADATA");
    installParams.put("install.type", getInstallType(installType));
    installParams.put("exclude.user.public", "FALSE");

    if (!NullOrEmpty.nullOrEmpty(logDir)) {
      installParams.put("log.folder", logDir);
    }

    // When properties are given, no file is read and file.parameter and file.default.parameter
    // stay unset unless the properties carry them. writeInstallProperties then finds no file name
    // and writes nothing.
    if (installProps != null) {
      // parameters supplied directly by the caller
      loadParams(installParams, installProps);
    } else {
      // parameter file supplied by the caller,
      // might not be specified
      String paramFile = installParamFile;

      // get default parameter file location, beside the war; without a war there is none
      String defParamFile = war == null ? null : Files.file(war.getParentFile(), "params/ords_params.properties")
          .getAbsolutePath();

      // remember the default parameter file location
      if (defParamFile != null) {
        installParams.put("file.default.parameter", defParamFile);
      }

      // if installParamFile is not set,
      // set to default parameter file location
      if (NullOrEmpty.nullOrEmpty(paramFile)) {
        paramFile = defParamFile;

        if ("install.simple".equals(installParams
            .get("install.type"))) {
          LOG.fine("ORDS parameter file is not specified for silent mode. Using default ords parameter file "
              + defParamFile);
        }
      }

      // remember the parameter file,
      // it is the file to store all the installation parameters
      installParams.put("file.parameter", paramFile);
      // loads parameters from a parameter file
      loadParamsFromFile(installParams, paramFile);
    }

    // A stored schema password always carries a leading "@" marking it as encoded. A lone "@"
    // counts as plain text and is encoded itself, and an empty value is left untouched. A missing
    // key becomes the encoded "<<GENERATE>>" marker, which isFilter keeps out of the written file.
    if (installParams.containsKey("ords.schema.password")) {
      String schemaPwd = installParams.get("ords.schema.password");
      if (!NullOrEmpty.nullOrEmpty(schemaPwd)) {
        // already encoded
        if (schemaPwd.startsWith("@") && schemaPwd.length() > 1) {
          installParams.put("ords.schema.password", schemaPwd);
        } else {
          installParams.put("ords.schema.password", "@"
              + Passwords.goingOut(schemaPwd));
        }
      }
    } else {
      installParams.put("ords.schema.password", "@"
          + Passwords.goingOut("<<GENERATE>>"));
    }

    if (!installParams.containsKey("use.oraclescript.param")) {
      // set to "FALSE"
      installParams.put("use.oraclescript.param", "FALSE");
    }
    installParams.put("silent.option", silentMode ? "true" : "false");

    return installParams;
  }

  /**
   * Load installation parameters from a file.
   *
   * @param installParams
   *          installation parameters
   * @param paramFileName
   *          the OrdsParams file name
   * @throws IOException
   */
  private void loadParamsFromFile(Map<String, String> installParams, String paramFileName)
      throws IOException {

    // A missing file or empty name is not an error; the defaults simply stay in place.
    if (!NullOrEmpty.nullOrEmpty(paramFileName)) {

      File paramFile = Files.file(paramFileName);
      if (paramFile.exists()) {
        Properties props = new Properties();
        InputStream in = null;
        try {
          in = Files.inputStream(paramFile);
          props.load(in);
        } finally {
          Closeables.close(in);
        }

        if (props != null) {
          Enumeration<?> names = props.propertyNames();
          while (names.hasMoreElements()) {
            Object name = names.nextElement();
            String key = name.toString();
            String value = props.getProperty(key);
            // Blank entries are skipped, so a blank line in the file keeps the default value.
            if (!NullOrEmpty.nullOrEmpty(value)) {
              // A key starting with "@" is itself encoded, and its decoded name is stored. The
              // value is decoded too only for sys.user with an "@" prefix. Every other value is
              // kept exactly as written.
              if (key.startsWith("@")) {
                String dKey = key.substring(1);
                dKey = Passwords.comingIn(dKey);
                if (dKey.equals("sys.user") && value.startsWith("@")) {
                  // SYS password could also be encrypted
                  String dValue = value.substring(1);
                  dValue = Passwords.comingIn(dValue);
                  installParams.put(dKey, dValue);
                  continue;
                }
                installParams.put(dKey, value);
                continue;
              } else {
                installParams.put(key, value);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Loads the user provided installation parameters.
   *
   * @param installParams
   *          installation parameters
   * @param installProps
   *          used with argument parameters
   * @throws IOException
   */
  private void loadParams(Map<String, String> installParams, Properties installProps)
      throws IOException {
    if (installProps != null) {
      Enumeration<?> names = installProps.propertyNames();
      while (names.hasMoreElements()) {
        Object name = names.nextElement();
        String key = name.toString();
        String value = installProps.getProperty(key);
        if (!NullOrEmpty.nullOrEmpty(value)) {
          if (key.startsWith("@")) {
            String dKey = key.substring(1);
            // might have been through Passwords.goingOut()
            dKey = Passwords.comingIn(dKey);
            if (dKey.equals("sys.user") && value.startsWith("@")) {
              // SYS password could also be encrypted
              String dValue = value.substring(1);
              dValue = Passwords.comingIn(dValue);
              installParams.put(dKey, dValue);
              continue;
            }
            installParams.put(dKey, value);
          } else {
            installParams.put(key, value);
          }
        }
      }
    }
  }

  /**
   * A null or empty type means advanced. Any value other than "simple" or "advanced" fails with
   * IOException.
   */
  private String getInstallType(String installType) throws IOException {
    String type;
    if (NullOrEmpty.nullOrEmpty(installType) || installType.equals("advanced")) {
      type = "install.advanced";
    } else if (installType.equals("simple")) {
      type = "install.simple";
    } else {
      // invalid installation type
      throw new IOException(SetupMessages.format(
          "ERR_INVALID_ARGUMENT",
          SetupMessages.getString("ARG_SIMPLE"), SetupMessages.getString("ARG_ADVANCED")));
    }
    return type;

  }

  /**
   * A parameter file created by "sqldev" is written to the default location instead of
   * file.parameter. Nothing is written when the chosen name is empty.
   */
  public static void writeInstallProperties(Map<String, String> installParams) throws IOException {
    if (!NullOrEmpty.nullOrEmpty(installParams)) {
      String paramCreator = installParams.get("file.creator");
      String paramFileName = "sqldev".equals(paramCreator) ? installParams
          .get("file.default.parameter") : installParams
          .get("file.parameter");
      if (!NullOrEmpty.nullOrEmpty(paramFileName)) {
        SortedProperties sortedProps = createInstallProperties(installParams);
        if (!NullOrEmpty.nullOrEmpty(sortedProps)) {
          File paramFile = Files.file(paramFileName);
          // laid over the keys the file has, which stay
          SortedProperties merged = new SortedProperties();
          if (paramFile.exists()) {
            try (InputStream in = Files.inputStream(paramFile)) {
              merged.load(in);
            }
          }
          merged.putAll(sortedProps);
          OutputStream out = null;
          try {
            out = Files.outputStream(paramFile);
            merged.store(out, null);

            // restricts the file permissions on the parameter file
            InstallerFilePermission.parameterFilePermision(paramFile.toPath());
          } finally {
            Closeables.close(out);
          }
        }
      }
    }
  }

  /**
   * Create the installation properties.
   *
   * @param installParams
   *          installation parameters
   * @return the installation properties.
   */
  private static SortedProperties createInstallProperties(Map<String, String> installParams) {
    if (!NullOrEmpty.nullOrEmpty(installParams)) {
      SortedProperties props = new SortedProperties();
      // Only keys listed in INSTALL_PARAM_SET are written, and any other entry in the map is
      // dropped. The written properties are sorted.
      Iterator<String> iter = InstallConstants.INSTALL_PARAM_SET.iterator();
      while (iter.hasNext()) {
        String key = iter.next();

        String value = installParams.get(key);

        // do not write out the filtered properties
        if (isFilter(key, value)) {
          continue;
        }

        // A whitespace-only value is written as an empty entry, so the file still shows the key.
        // Optional keys are left out entirely.
        if ((value != null) && value.trim().isEmpty()) {
          // write out blank properties in the parameter file,
          // so users who want to keep the default value can leave it blank

          // skip the optional parameter
          if (!InstallConstants.INSTALL_PARAM_OPTIONAL.contains(key)) {
            props.put(key, EMPTY);
          }
        } else {
          // These three passwords are written with a leading "@" and encoded, unless they already
          // carry the prefix.
          if (value != null &&
              ("user.public.password".equals(key) || "user.apex.listener.password"
              .equals(key) || "user.apex.restpublic.password".equals(key))) {
            if (!value.startsWith("@")) {
              value = "@" + Passwords.goingOut(value);
            }
          }
          if (value != null) {
            props.put(key, value);
          }
        }
      }
      return props;
    }
    return null;
  }

  /**
   * This function checks if the key/value pair needs to be written out
   * to the installation parameter file.
   *
   * @param key
   *          property key
   * @param value
   *          property value
   * @return true to be filtered out, false otherwise
   */
  private static boolean isFilter(String key, String value) {
    // An empty key or value is never filtered. For the listed keys, a match returns true and any
    // other value falls through to false.
    if (!NullOrEmpty.nullOrEmpty(key) && !NullOrEmpty.nullOrEmpty(value)) {

      if (key.equals("schema.tablespace.default")
          || key.equals("schema.tablespace.temp")
          || key.equals("user.tablespace.default")
          || key.equals("user.tablespace.temp")) {

        // remove schema tablespace and user tablespace when the value is -DEFAULT
        if ("-DEFAULT".equals(value)) {
          return true;
        }

      } else if (key.equals("ords.schema.password")) {
        // remove schema password when the value is <<GENERATE>>
        String passwd = (value.startsWith("@") && (value.length() >= 2)) ? Passwords
            .comingIn(value.substring(1)) : value;
        if (passwd.equals("<<GENERATE>>")) {
          return true;
        }

      } else if (key.equals("pdb.disable.lockdown")) {
        // remove pdb.disable.lockdown when it is true
        if (value.equals("true")) {
          return true;
        }
      } else if (key.equals("use.oraclescript.param")) {
        // never write this parameter to the property file
        return true;
      }
    }
    return false;
  }

  /**
   * A missing install type counts as silent, the same as simple.
   */
  static boolean isSilentMode(Map<String, String> installParams) {
    String installType = installParams.get("install.type");
    if (NullOrEmpty.nullOrEmpty(installType) || "install.simple".equals(installType)) {
      return true;
    }
    return false;
  }

  private static final Log LOG = Log.get(InstallParams.class);

  private static final String EMPTY = "";
}
