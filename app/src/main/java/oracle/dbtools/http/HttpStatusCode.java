package oracle.dbtools.http;

import org.eclipse.jetty.http.HttpStatus;

public final class HttpStatusCode {
    private HttpStatusCode() {
    }

    /**
     * Whether a response with the status may carry a body: not 1xx, 204 or 304.
     */
    public static boolean hasBody(int status) {
        return status >= 200 && status != 204 && status != 304;
    }

    /**
     * The reason phrase, e.g. "Not Found" for 404.
     */
    public static String message(int status) {
        String message = HttpStatus.getMessage(status);
        return message == null ? Integer.toString(status) : message;
    }
}
