package oracle.dbtools.common.util;

import java.io.OutputStream;

public final class IOStreamsProvider {
    private IOStreamsProvider() {
    }

    public static IOStreamsProvider getInstance() {
        return INSTANCE;
    }

    /**
     * A stream that discards what is written to it.
     */
    public OutputStream nullStream() {
        return OutputStream.nullOutputStream();
    }

    private static final IOStreamsProvider INSTANCE = new IOStreamsProvider();
}
