/*
 * Adapts a Readable to the Reader API: asReader hands back a Reader as is and otherwise wraps it,
 * reads go straight to the target, and close is passed on only when the target can be closed.
 */
package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;

/**
 * A Reader over a Readable.
 */
public class ReadableReader extends Reader {

  private final Readable target;

  ReadableReader(final Readable target) {
    this.target = target;
  }

  public static Reader asReader(final Readable target) {
    return target instanceof Reader ? (Reader) target : new ReadableReader(target);
  }

  @Override
  public int read(final char[] buffer, final int offset, final int length) throws IOException {
    // The buffer is a view of the caller's array starting at offset, so the target writes in
    // place, and its count or -1 is returned unchanged.
    final CharBuffer buf = CharBuffer.wrap(buffer, offset, length);
    return target.read(buf);
  }

  @Override
  public void close() throws IOException {
    if (target instanceof AutoCloseable) {
      try {
        ((AutoCloseable) target).close();
      } catch (final IOException ioe) {
        throw ioe;
      } catch (final RuntimeException re) {
        throw re;
      } catch (final Exception e) {
        // Checked exceptions other than IOException are wrapped to fit Reader's close signature.
        throw new IOException(e);
      }
    }
  }
}
