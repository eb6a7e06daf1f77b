package oracle.dbtools.common.mime;

/**
 * Content types the services answer with.
 */
public final class ContentTypes {
    private ContentTypes() {
    }

    public static final ContentType JSON = ContentType.contentType("application/json");
}
