package oracle.dbtools.http;

/**
 * Names the bundle oracle.dbtools.http.HttpMessages for TranslatableMessage.
 */
public final class HttpMessages {
    private HttpMessages() {
    }
}
