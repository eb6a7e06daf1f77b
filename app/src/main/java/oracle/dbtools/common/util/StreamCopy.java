/*
 * Small stream helpers: copying, an empty stream, and conversion between streams and UTF-8 text.
 */
package oracle.dbtools.common.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class StreamCopy {
    private StreamCopy() {
    }

    public static void drain(InputStream in, OutputStream out) throws IOException {
        // Copies until end of input without closing either stream, so the caller still owns both.
        in.transferTo(out);
    }

    public static InputStream emptyStream() {
        // A new stream is made on each call, because a stream's read position cannot be shared.
        return new ByteArrayInputStream(new byte[0]);
    }

    /**
     * The whole stream as UTF-8 text; a null stream gives null.
     */
    public static String string(InputStream in) throws IOException {
        return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    public static InputStream toInputStream(String text) throws IOException {
        // text must not be null; it is encoded as UTF-8, the same charset that string decodes
        // with.
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
