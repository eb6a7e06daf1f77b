/*
 * Turns header entries into lines of the form "Name: value" and puts four asterisks in place of
 * the value for Authorization, Cookie, Set-Cookie and Proxy-Authorization, matched without regard
 * to case.
 */
package oracle.dbtools.http;

import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableCollection;
import oracle.dbtools.http.entities.HeaderName;

/**
 * Renders headers one per line, hiding the values of those that carry credentials.
 */
public final class MaskedRenderer {
    private MaskedRenderer() {
    }

    public String render(ImmutableCollection<Map.Entry<HeaderName, String>> headers) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<HeaderName, String> h : headers) {
            String name = h.getKey().toString();
            // Entries keep their order, and each repeated header gets a line of its own. For
            // example, "cookie: a=1" renders as "cookie: ****" followed by a newline.
            boolean secret = HttpHeader.AUTHORIZATION.matches(name) || HttpHeader.COOKIE.matches(name)
                || name.equalsIgnoreCase("Set-Cookie") || name.equalsIgnoreCase("Proxy-Authorization");
            b.append(name).append(": ").append(secret ? "****" : h.getValue()).append('\n');
        }
        return b.toString();
    }

    public static MaskedRenderer getInstance() {
        return INSTANCE;
    }

    private static final MaskedRenderer INSTANCE = new MaskedRenderer();
}
