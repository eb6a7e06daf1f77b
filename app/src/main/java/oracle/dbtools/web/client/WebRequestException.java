/*
 * Signals a response the caller could not use, keeping that response for the handler to inspect.
 */
package oracle.dbtools.web.client;

import java.io.IOException;

/**
 * A response that the caller could not use.
 */
public class WebRequestException extends IOException {
    /**
     * Transient, so the response is lost if the exception is serialized; response() then returns
     * null.
     */
    private final transient WebResponse response;

    public WebRequestException(String message, WebResponse response) {
        super(message);
        this.response = response;
    }

    public WebResponse response() {
        return response;
    }

    private static final long serialVersionUID = 1L;
}
