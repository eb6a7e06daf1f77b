/*
 * Builds a header value as name=value parameters joined by "; ". Each value is formatted to fit
 * the header syntax: tokens as they are, other text quoted, and extended parameters as
 * percent-encoded UTF-8. The builder keeps appending to one buffer, and build() takes a snapshot
 * of it.
 */
package oracle.dbtools.common.headers;

import java.nio.charset.StandardCharsets;

/**
 * A header value made of parameters, e.g. {@code error="x", error_description*=UTF-8''a%20b}.
 */
public final class HttpHeaderValue {
    private HttpHeaderValue(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }

    public static Builder builder() {
        return new Builder();
    }

    private final String text;

    public static final class Builder {
        /**
         * A value that is not a token is sent as a quoted string.
         */
        public Builder parameter(String name, String value) {
            // The regex matches the token characters. For example abc stays abc, while a b becomes
            // "a b" with quotes and backslashes escaped. A null value throws NullPointerException.
            return append(name + "=" + (value.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+") ? value : QuotedStringValue.quote(value)));
        }

        /**
         * An RFC 8187 parameter: UTF-8 text percent-encoded after name*=UTF-8''.
         */
        public Builder extendedParameter(String name, String value) {
            StringBuilder v = new StringBuilder();
            for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
                // Masking with 0xff maps each signed byte to 0 to 255, so the bytes of non-ASCII
                // characters fall at 128 and above and are percent-encoded. For example, é (UTF-8
                // bytes C3 A9) becomes %C3%A9, and a space becomes %20.
                char c = (char) (b & 0xff);
                if (c < 128 && (Character.isLetterOrDigit(c) || "!#$&+-.^_`|~".indexOf(c) >= 0)) {
                    v.append(c);
                } else {
                    v.append(String.format("%%%02X", (int) c));
                }
            }
            return append(name + "*=UTF-8''" + v);
        }

        public HttpHeaderValue build() {
            return new HttpHeaderValue(text.toString());
        }

        private Builder append(String parameter) {
            if (text.length() > 0) {
                text.append("; ");
            }
            text.append(parameter);
            return this;
        }

        private final StringBuilder text = new StringBuilder();
    }
}
