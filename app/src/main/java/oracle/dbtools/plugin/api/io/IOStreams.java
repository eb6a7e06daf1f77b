package oracle.dbtools.plugin.api.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers offered to plugins.
 */
public interface IOStreams {
    /**
     * Copies every byte of in to out and returns the count.
     */
    long copy(InputStream in, OutputStream out) throws IOException;

    InputStream emptyStream();

    /**
     * The rest of in, read as UTF-8 text.
     */
    String asString(InputStream in) throws IOException;
}
