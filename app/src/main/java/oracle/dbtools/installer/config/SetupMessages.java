package oracle.dbtools.installer.config;

import oracle.dbtools.common.TranslatableMessage;

/**
 * The messages of the schema commands, from the bundle of this name.
 */
final class SetupMessages {
  private SetupMessages() {
  }

  static String format(String key, Object... args) {
    return new TranslatableMessage(SetupMessages.class, key, "", args).toString();
  }

  static String getString(String key) {
    return format(key);
  }
}
