/*
 * Parses URI text and turns the checked syntax error into an unchecked IllegalArgumentException
 * that wraps an IllegalURIException carrying the parser's message.
 */
package oracle.dbtools.common.util;

import java.net.URI;
import java.net.URISyntaxException;

public final class URIs {
    private URIs() {
    }

    public static URI create(String text) {
        try {
            return new URI(text);
        } catch (URISyntaxException e) {
            // A caller that needs the checked exception can take it from the cause.
            throw new IllegalArgumentException(new IllegalURIException(e.getMessage()));
        }
    }

    /**
     * A request or resource URI that breaks the URI syntax.
     */
    public static class IllegalURIException extends Exception {
        public IllegalURIException(String message) {
            super(message);
        }

        private static final long serialVersionUID = 1L;
    }
}
