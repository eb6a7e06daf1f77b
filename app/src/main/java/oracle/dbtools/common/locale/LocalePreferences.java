/*
 * Turns a servlet request's accepted locales into a LocalePreference, best first, in the order the
 * container's getLocales returns them.
 */
package oracle.dbtools.common.locale;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Reads the locales a request accepts from its Accept-Language header.
 */
@Provides
public class LocalePreferences {
    public LocalePreference preference(HttpServletRequest request) {
        // Without the header, getLocales would yield only the server's default locale, so the
        // shared DEFAULT is returned instead.
        if (request.getHeader("Accept-Language") == null) {
            return LocalePreference.DEFAULT;
        }
        List<Locale> locales = new ArrayList<>();
        Iterables.add(locales, Iterables.iterable(request.getLocales()));
        return new LocalePreference(locales.toArray(new Locale[0]));
    }

    public static final LocalePreferences INSTANCE = new LocalePreferences();
}
