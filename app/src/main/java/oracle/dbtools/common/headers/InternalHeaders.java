package oracle.dbtools.common.headers;

import javax.servlet.http.HttpServletResponse;

/**
 * Response headers that parts of the program pass to each other.
 */
public enum InternalHeaders {
    CONTEXT_PATH("X-Internal-Context-Path");

    InternalHeaders(String name) {
        this.name = name;
    }

    public String get(HttpServletResponse response) {
        return response.getHeader(name);
    }

    private final String name;
}
