/*
 * Implements the plugin IOStreams service with JDK stream methods and StreamCopy; getInstance
 * returns a shared instance for callers outside injection.
 */
package oracle.dbtools.common.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;
import javax.inject.Singleton;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.io.IOStreams;

@Provides
@Singleton
public final class IOStreamsProvider implements IOStreams {
    @Inject
    private IOStreamsProvider() {
    }

    @Override
    public long copy(InputStream in, OutputStream out) throws IOException {
        // transferTo copies until end of stream and returns the number of bytes copied; neither
        // stream is closed.
        return in.transferTo(out);
    }

    @Override
    public String asString(InputStream in) throws IOException {
        // Reads the whole stream into memory before decoding it as UTF-8.
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    public InputStream asInputStream(byte[] bytes) {
        // The array is wrapped without copying, so later changes to it show in the stream.
        return new ByteArrayInputStream(bytes);
    }

    @Override
    public InputStream emptyStream() {
        // Returns a new stream on each call, already at end of input.
        return StreamCopy.emptyStream();
    }

    public static IOStreamsProvider getInstance() {
        return INSTANCE;
    }

    /**
     * A stream that discards what is written to it.
     */
    public OutputStream nullStream() {
        // Returns the JDK's discarding stream, so nothing written is kept.
        return OutputStream.nullOutputStream();
    }

    private static final IOStreamsProvider INSTANCE = new IOStreamsProvider();
}
