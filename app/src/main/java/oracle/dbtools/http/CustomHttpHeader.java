package oracle.dbtools.http;

/**
 * Headers of this program's own.
 */
public enum CustomHttpHeader {
    /** Why a request failed: one value per reason, with its target and description. */
    ERROR_REASON("Error-Reason");

    CustomHttpHeader(String text) {
        this.text = text;
    }

    public String text() {
        return text;
    }

    private final String text;
}
