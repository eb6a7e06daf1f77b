/*
 * Turns an HTTP quoted-string into its content by removing the outer quotes and the backslash
 * escapes. quote does the reverse for HttpHeaderValue.
 */
package oracle.dbtools.common.headers;

/**
 * The content of an HTTP quoted-string; text without quotes is taken as is.
 */
public final class QuotedStringValue {
    private QuotedStringValue(CharSequence content) {
        this.content = content;
    }

    public CharSequence content() {
        return content;
    }

    public static QuotedStringValue decode(CharSequence text) {
        String s = text.toString();
        if (s.length() < 2 || s.charAt(0) != '"' || s.charAt(s.length() - 1) != '"') {
            return new QuotedStringValue(s);
        }
        StringBuilder b = new StringBuilder();
        for (int i = 1; i < s.length() - 1; i++) {
            char c = s.charAt(i);
            // A backslash is dropped and the next character is kept. A backslash just before the
            // closing quote stays as it is, so "a\" decodes to a\ instead of consuming the quote.
            b.append(c == '\\' && i + 2 < s.length() ? s.charAt(++i) : c);
        }
        return new QuotedStringValue(b);
    }

    static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private final CharSequence content;
}
