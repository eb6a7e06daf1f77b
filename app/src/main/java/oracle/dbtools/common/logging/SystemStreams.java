/*
 * Adapts any Appendable to an autoflushing PrintWriter, and tags writers made over System.out or
 * System.err so that isSystem still recognises them after wrapping.
 */
package oracle.dbtools.common.logging;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * Print writers over the standard streams that remember they are the standard streams.
 */
public final class SystemStreams
{
  private SystemStreams()
  {
  }

  public static boolean isSystem(Appendable stream)
  {
    // True for the raw standard streams and for any writer that out or err built over them.
    return stream == System.out || stream == System.err || stream instanceof SystemWriter;
  }

  public static PrintWriter out(Appendable out)
  {
    return writer(out);
  }

  public static PrintWriter err(Appendable err)
  {
    return writer(err);
  }

  private static PrintWriter writer(Appendable stream)
  {
    // An existing PrintWriter comes back unchanged, keeping its own flush setting.
    if (stream instanceof PrintWriter)
      return (PrintWriter) stream;
    if (stream == System.out || stream == System.err)
      return new SystemWriter((PrintStream) stream);
    if (stream instanceof OutputStream)
      return new PrintWriter((OutputStream) stream, true);
    if (stream instanceof Writer)
      return new PrintWriter((Writer) stream, true);
    // Any other Appendable gets a minimal Writer that appends each chunk as a String; flush and
    // close do nothing because Appendable has neither.
    return new PrintWriter(new Writer() {
      @Override
      public void write(char[] cbuf, int off, int len) throws java.io.IOException
      {
        stream.append(new String(cbuf, off, len));
      }

      @Override
      public void flush()
      {
      }

      @Override
      public void close()
      {
      }
    }, true);
  }

  private static final class SystemWriter extends PrintWriter
  {
    SystemWriter(PrintStream stream)
    {
      super(stream, true);
    }
  }
}
