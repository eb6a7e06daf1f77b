/*
 * Normalises the servlet context's path into a ContextPath, where the root becomes an empty path.
 */
package oracle.dbtools.common.uri;

import javax.servlet.ServletContext;

public final class ContextPaths {
    private ContextPaths() {
    }

    public static ContextPaths instance() {
        return INSTANCE;
    }

    public ContextPath contextPath(ServletContext context) {
        String path = context.getContextPath();
        // Both null and "/" map to "", so for the root "" + "/x" gives "/x" without a doubled
        // slash.
        return new ContextPath(path == null || path.equals("/") ? "" : path);
    }

    private static final ContextPaths INSTANCE = new ContextPaths();
}
