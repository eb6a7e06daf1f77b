/*
 * Describes an immutable GET of one URI with an optional request ID; modify copies it into a
 * builder to set that ID, and call sends it through one shared HttpClient, wrapping status, ETag
 * and the unread body stream in a WebResponse. The caller owns that stream and must read or close
 * it.
 */
package oracle.dbtools.web.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * An HTTP GET of a resource, sent with the ECID of the request it is made for.
 */
public final class WebRequest {
    private final URI uri;
    private final String ecid;

    private WebRequest(URI uri, String ecid) {
        this.uri = uri;
        this.ecid = ecid;
    }

    public static WebRequest get(URI uri) {
        return new WebRequest(uri, null);
    }

    public Builder modify() {
        return new Builder(this);
    }

    public WebResponse call() throws IOException {
        HttpRequest.Builder request = HttpRequest.newBuilder(uri).GET();
        if (ecid != null) {
            // The ECID travels as the X-Request-ID header; without one no header is sent.
            request.header("X-Request-ID", ecid);
        }
        try {
            HttpResponse<InputStream> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
            // The body is streamed, not buffered; only the first ETag value is kept, and a missing
            // one becomes null.
            return new WebResponse(uri, response.statusCode(), response.headers().firstValue("ETag").orElse(null), response.body());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the catch cleared, then reports the interruption as
            // an IOException.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    @Override
    public String toString() {
        return "GET " + uri;
    }

    public static final class Builder {
        private final URI uri;
        private String ecid;

        private Builder(WebRequest request) {
            this.uri = request.uri;
            this.ecid = request.ecid;
        }

        public Builder ecid(String ecid) {
            this.ecid = ecid;
            return this;
        }

        public WebRequest build() {
            return new WebRequest(uri, ecid);
        }
    }

    /**
     * One client for all requests lets connections be reused; it is made with default settings
     * when the class loads.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
}
