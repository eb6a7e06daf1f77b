/*
 * Holds the outcome of a WebRequest: status, raw ETag and an open body stream that the holder must
 * consume or close.
 */
package oracle.dbtools.web.client;

import java.io.InputStream;
import java.net.URI;

import oracle.dbtools.common.headers.HttpEntityVersion;

/**
 * The status, entity version and body of an HTTP response.
 */
public final class WebResponse {
    private final URI uri;
    private final int status;
    private final String etag;
    private final InputStream body;

    /**
     * Package-private, so code outside this package cannot make one.
     */
    WebResponse(URI uri, int status, String etag, InputStream body) {
        this.uri = uri;
        this.status = status;
        this.etag = etag;
        this.body = body;
    }

    public int status() {
        return status;
    }

    public InputStream body() {
        return body;
    }

    public HttpEntityVersion entityVersion() {
        // Parsing the ETag, null included when the response had none, is left to
        // HttpEntityVersion.
        return HttpEntityVersion.of(etag);
    }

    @Override
    public String toString() {
        return status + " from " + uri;
    }
}
