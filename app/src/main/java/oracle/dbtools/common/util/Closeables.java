package oracle.dbtools.common.util;

/**
 * Closes resources quietly: null ones are skipped, failures to close are ignored.
 */
public final class Closeables {
    private Closeables() {
    }

    public static void close(AutoCloseable... closeables) {
        for (AutoCloseable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception e) {
                    // nothing more can be done with a resource that fails to close
                }
            }
        }
    }
}
