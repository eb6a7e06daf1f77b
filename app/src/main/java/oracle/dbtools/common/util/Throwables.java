/*
 * Renders a throwable's full stack trace, with its causes, as a string by printing it into an
 * in-memory writer.
 */
package oracle.dbtools.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class Throwables {
    private Throwables() {
    }

    public static String stackTrace(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
