/*
 * Wraps a plain string as a Translatable, for text that has no bundle entry.
 */
package oracle.dbtools.common;

import java.util.Locale;

import oracle.dbtools.plugin.api.i18n.Translatable;

public final class Translatables {
    private Translatables() {
    }

    /**
     * A text that reads the same in every language.
     */
    public static Translatable notTranslatable(String text) {
        // Both toString forms return the same text and ignore any locale preference.
        return new Translatable() {
            @Override
            public String toString(Iterable<Locale> localePreference) {
                return text;
            }

            @Override
            public String toString() {
                return text;
            }
        };
    }
}
