package oracle.dbtools.plugin.api.i18n;

import oracle.dbtools.common.locale.LocalePreference;

/**
 * A text that can be given in the language a user prefers.
 */
public interface Translatable {
    String toString(LocalePreference preference);
}
