/*
 * A shared stateless helper that wraps byte streams as character readers.
 */
package oracle.dbtools.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers.
 */
public final class InputOutputStreams {
    private InputOutputStreams() {
    }

    public static InputOutputStreams instance() {
        return INSTANCE;
    }

    /**
     * A reader of the stream's UTF-8 text.
     */
    public Reader reader(InputStream in) {
        // UTF-8 is fixed instead of the platform default; InputStreamReader replaces malformed
        // bytes instead of reporting them.
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }

    private static final InputOutputStreams INSTANCE = new InputOutputStreams();
}
