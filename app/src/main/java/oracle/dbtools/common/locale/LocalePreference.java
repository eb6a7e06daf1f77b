/*
 * Holds a read-only, ordered list of locales and treats the first as the one to use; with no
 * locales, locale() falls back to the JVM default at the time of the call.
 */
package oracle.dbtools.common.locale;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The locales a user prefers, best first.
 */
public final class LocalePreference implements Iterable<Locale> {
    public LocalePreference(Locale... locales) {
        this.locales = Collections.unmodifiableList(Arrays.asList(locales));
    }

    public List<Locale> locales() {
        return locales;
    }

    @Override
    public Iterator<Locale> iterator() {
        return locales.iterator();
    }

    public Locale locale() {
        return locales.isEmpty() ? Locale.getDefault() : locales.get(0);
    }

    private final List<Locale> locales;

    /**
     * DEFAULT captures the JVM default locale once, when the class loads, so later changes to the
     * default do not reach it.
     */
    public static final LocalePreference DEFAULT = new LocalePreference(Locale.getDefault());
}
