package oracle.dbtools.common.mime;

/**
 * The content types responses are sent with.
 */
public final class ContentTypes {
    private ContentTypes() {
    }

    public static final ContentType JSON = ContentType.contentType("application/json; charset=UTF-8");
    public static final ContentType TEXT = ContentType.contentType("text/plain; charset=UTF-8");
}
