package oracle.dbtools.installer;

import oracle.dbtools.common.TranslatableMessage;

/**
 * The messages of the installer, from the bundle of this name.
 */
final class InstallerMessages {
	private InstallerMessages() {
	}

	static String format(String key, Object... args) {
		return new TranslatableMessage(InstallerMessages.class, key, "", args).toString();
	}
}
