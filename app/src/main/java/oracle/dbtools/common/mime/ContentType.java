/*
 * Parses a Content-Type style string into a media type plus lowercase-named parameters kept in
 * their original order, and writes them back out with mediaType. Instances never change:
 * removeParameter returns a new copy.
 */
package oracle.dbtools.common.mime;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A media type with its parameters, e.g. {@code text/html; charset=UTF-8}.
 */
public final class ContentType {
    private ContentType(String type, Map<String, String> parameters) {
        this.type = type;
        this.parameters = parameters;
    }

    public static ContentType contentType(String text) {
        String[] parts = text.split(";");
        Map<String, String> parameters = new LinkedHashMap<>();
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            // For example, "text/html; Charset=\"UTF-8\"; x" gives type "text/html" and charset
            // set to UTF-8. The part "x" has no '=' and is dropped, as is "=v", because eq must be
            // above 0.
            if (eq > 0) {
                String value = parts[i].substring(eq + 1).trim();
                if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                // Lowercasing names here and in parameter and removeParameter makes lookups
                // case-insensitive; a repeated name keeps its last value at its first position.
                parameters.put(parts[i].substring(0, eq).trim().toLowerCase(), value);
            }
        }
        return new ContentType(parts[0].trim(), parameters);
    }

    public String parameter(String name) {
        return parameters.get(name.toLowerCase());
    }

    public ContentType removeParameter(String name) {
        Map<String, String> rest = new LinkedHashMap<>(parameters);
        rest.remove(name.toLowerCase());
        return new ContentType(type, rest);
    }

    /**
     * The type with its parameters, as sent in a Content-Type header.
     */
    public String mediaType() {
        StringBuilder b = new StringBuilder(type);
        parameters.forEach((k, v) -> b.append("; ").append(k).append('=').append(v));
        return b.toString();
    }

    @Override
    public String toString() {
        return mediaType();
    }

    private final String type;
    private final Map<String, String> parameters;
}
