package oracle.dbtools.common.headers;

import javax.servlet.http.HttpServletResponse;

/**
 * Response headers that parts of the program pass to each other.
 */
public enum InternalHeaders {
    CONTEXT_PATH("X-Internal-Context-Path"),
    /** The location that the response is about, such as the item a request created. */
    FORWARD("X-Internal-Forward");

    InternalHeaders(String name) {
        this.name = name;
    }

    public String get(HttpServletResponse response) {
        return response.getHeader(name);
    }

    public void set(HttpServletResponse response, String value) {
        response.setHeader(name, value);
    }

    public boolean matches(String headerName) {
        return name.equalsIgnoreCase(headerName);
    }

    private final String name;
}
