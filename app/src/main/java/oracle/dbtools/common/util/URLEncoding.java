package oracle.dbtools.common.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class URLEncoding {
    private URLEncoding() {
    }

    /**
     * Percent-encodes UTF-8 text for a query component; a space becomes %20.
     */
    public static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
