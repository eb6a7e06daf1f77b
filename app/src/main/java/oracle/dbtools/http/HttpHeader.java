/*
 * Names the standard headers the pipeline uses. Each constant is a CharSequence of its exact name,
 * so it can be passed wherever a name is taken as a CharSequence, such as HeaderName.from. matches
 * compares names the way HTTP does, without regard to case.
 */
package oracle.dbtools.http;

/**
 * Standard header names; each is the CharSequence of its name.
 */
public enum HttpHeader implements CharSequence {
    AUTHORIZATION("Authorization"), CONTENT_LENGTH("Content-Length"), CONTENT_TYPE("Content-Type"), COOKIE("Cookie"),
    IF_MATCH("If-Match"), IF_NONE_MATCH("If-None-Match"), LOCATION("Location");

    HttpHeader(String text) {
        this.text = text;
    }

    public String text() {
        return text;
    }

    /**
     * Whether the name is this header's, ignoring case.
     */
    public boolean matches(CharSequence name) {
        // A null name is never a match, so a header that may be absent can be passed straight in.
        return name != null && text.equalsIgnoreCase(name.toString());
    }

    @Override
    public int length() {
        return text.length();
    }

    @Override
    public char charAt(int index) {
        return text.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return text.subSequence(start, end);
    }

    @Override
    public String toString() {
        return text;
    }

    private final String text;
}
