/*
 * Looks up the id when the message is rendered, not when it is built, in the ResourceBundle named
 * after the class and loaded through that class's loader. Only the first preferred locale is asked
 * for, and ResourceBundle's own fallback chain covers the rest.
 */
package oracle.dbtools.common;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.locale.LocalePreference;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A message of the bundle named after a class, formatted with its arguments when it is shown.
 */
public class TranslatableMessage implements Translatable {
    public TranslatableMessage(Class<?> bundle, String id, String defaultText, Object... arguments) {
        this.bundle = bundle;
        this.id = id;
        this.defaultText = defaultText;
        this.arguments = arguments;
    }

    public String id() {
        return id;
    }

    @Override
    public String toString(Iterable<Locale> preference) {
        String text;
        try {
            Iterator<Locale> locales = preference.iterator();
            Locale locale = locales.hasNext() ? locales.next() : Locale.getDefault();
            text = ResourceBundle.getBundle(bundle.getName(), locale, bundle.getClassLoader()).getString(id);
        } catch (MissingResourceException e) {
            // A missing bundle or key falls back to the default text, or to the id itself when
            // that is null or empty.
            text = defaultText == null || defaultText.isEmpty() ? id : defaultText;
        }
        // Without arguments the text is returned untouched, so apostrophes and braces in it are
        // not read as MessageFormat syntax.
        return arguments.length == 0 ? text : MessageFormat.format(text, arguments);
    }

    @Override
    public String toString() {
        return toString(LocalePreference.DEFAULT);
    }

    private final Class<?> bundle;
    private final String id;
    private final String defaultText;
    private final Object[] arguments;
}
