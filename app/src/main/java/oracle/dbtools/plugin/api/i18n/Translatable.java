package oracle.dbtools.plugin.api.i18n;

import java.util.Locale;

/**
 * A text that can be given in the language a user prefers.
 */
public interface Translatable {
    /**
     * The text in the first of the locales (a LocalePreference, for example) that has it.
     */
    String toString(Iterable<Locale> localePreference);
}
