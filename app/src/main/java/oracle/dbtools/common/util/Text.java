/*
 * Small text helpers that fix UTF-8 as the charset for bytes, readers and the reported default
 * encoding, and that repeat a character and escape HTML.
 */
package oracle.dbtools.common.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public final class Text {
    private Text() {
    }

    public static String of(char c, int count) {
        // A negative count throws IllegalArgumentException from String.repeat, and zero gives an
        // empty string.
        return String.valueOf(c).repeat(count);
    }

    public static String defaultEncoding() {
        return StandardCharsets.UTF_8.name();
    }

    public static byte[] getBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static Reader reader(InputStream in) {
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }

    /**
     * Escapes the characters that HTML gives meaning to; null gives "".
     */
    public static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        // The builder starts at the input's length and grows when escapes make the result longer.
        StringBuilder b = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '<': b.append("&lt;"); break;
            case '>': b.append("&gt;"); break;
            case '&': b.append("&amp;"); break;
            case '"': b.append("&quot;"); break;
            // The single quote is escaped too, so the result can also go inside single-quoted
            // attribute values.
            case '\'': b.append("&#39;"); break;
            default: b.append(c);
            }
        }
        return b.toString();
    }
}
