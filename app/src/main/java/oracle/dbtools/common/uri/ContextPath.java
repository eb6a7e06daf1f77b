package oracle.dbtools.common.uri;

/**
 * The path under which the web application is served, empty for the root.
 */
public final class ContextPath {
    ContextPath(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return path;
    }

    private final String path;
}
