package oracle.dbtools.common.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOError;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.Formatter;

/**
 * Abstraction to allow use of either System.console or a custom
 * wrapper when no console is available (i.e. when IDE is used).
 */
public abstract class Console {

  /**
   * Read once at class load. Boolean.getBoolean is true only when the property equals "true",
   * ignoring case.
   */
  private static final boolean USE_STANDARD = Boolean.getBoolean("oracle.dbtools.common.util.Console.USE_STANDARD");
  
  /**
   * Fixed at class load. Without the property and without a system console this is null, so
   * callers must check instance().
   */
  private static final Console INSTANCE = USE_STANDARD ? createStandard() : createConsole();

  /**
   * Format a string on the output stream
   * @param text The text to format
   */
  public void format(final String text) {
    // The text still goes through the formatter, so a '%' in it is parsed as a format specifier;
    // e.g. "%d" with no arguments throws.
    this.format(text, new Object[0]);
  }
  
  /**
   * Read a line from the input stream
   * @param prompt The text to prompt the user with
   * @return The text entered by the user
   */
  public abstract String readLine(final String prompt);

  /**
   * Read a password (ie something that will not be echoed to the console)
   * @param prompt The text to prompt the user with
   * @return The text entered by the user
   */
  public abstract char[] readPassword(final String prompt);

  /**
   * Print method which uses the formatter to format a string
   * @param fmt The text to format
   * @param args {@link Formatter} args
   */
  public void printf(final String fmt, final Object... args) {
    this.format(fmt, args);
  }
  
  /**
   * Format a string to the output stream
   * @param fmt The text to format
   * @param args {@link Formatter} args
   */
  public abstract void format(String fmt, Object... args);

  /**
   * Get an instance - will either wrap the system console, use the standard streams, or be
   * {@code null} if no system console is available.
   * @return The console
   */
  public static Console instance() {
    return INSTANCE;
  }
  
  private static Console createConsole() {

    java.io.Console c = System.console();

    // System.console() is null when there is no interactive terminal.
    return c == null ? null : new SystemConsole(c);
  }
  
  private static final class SystemConsole extends Console {

    private final java.io.Console c;

    private SystemConsole(final java.io.Console c) {
      this.c = c;
    }

    @Override
    public void format(final String text) {
      c.format(text);
    }

    @Override
    public String readLine(final String fmt) {
      return c.readLine(fmt);
    }

    @Override
    public char[] readPassword(final String format) {
      return c.readPassword(format);
    }

    @Override
    public void printf(final String fmt, final Object... args) {
      c.printf(fmt, args);
    }

    @Override
    public void format(final String fmt, final Object... args) {
      c.format(fmt, args);
    }
  }
  
  public static final Console using(final Readable input, final Appendable output) {
    return new StreamConsole(input, output);
  }

  public static final Console using(final Reader input, final Appendable output) {
    return new StreamConsole(input, output);
  }

  public static class RecordingConsole extends Console {
    private final StringBuilder output = new StringBuilder();
    private final StreamConsole target;

    private RecordingConsole(final Reader input) {
      // Everything printed, prompts included, is kept in the builder that toString() returns.
      this.target = new StreamConsole(input, output);
    }

    @Override
    public void format(String fmt, Object... args) {
      target.format(fmt, args);
    }

    @Override
    public String readLine(String fmt) {
      return target.readLine(fmt);
    }

    @Override
    public char[] readPassword(String fmt) {
      return target.readPassword(fmt);
    }

    @Override
    public String toString() {
      return output.toString();
    }
  }

  public static final RecordingConsole using(final String input) {
    return new RecordingConsole(new StringReader(input));
  }

  private static class StreamConsole extends Console {
    private final Reader input;
    private final Formatter formatter;

    StreamConsole(final Readable in, final Appendable out) {
      this(new ReadableReader(in), out);
    }

    StreamConsole(final Reader in, final Appendable out) {
      this.formatter = new Formatter(out);
      this.input = in;
    }

    @Override
    public String readLine(final String fmt) {
      // format adds a newline, so the prompt sits on its own line above the input.
      format(fmt);
      try {
        return readLine();
      } catch (final IOException ioe) {
        throw new IOError(ioe);
      }
    }

    @Override
    public char[] readPassword(final String fmt) {
      format(fmt);
      final String pwd;

      try {
        pwd = readLine();
      } catch (final IOException ioe) {
        throw new IOError(ioe);
      }

      // This reads the password like any other line. Nothing here suppresses echo.
      return pwd.toCharArray();
    }

    @Override
    public void format(final String fmt, final Object... args) {
      // Every call appends a newline and flushes, so output is visible before the next read.
      this.formatter.format(fmt, args).format("\n").flush();
    }

    private String readLine() throws IOException, EOFException {
      final StringBuilder lineBuffer = new StringBuilder();
      int b;
      while (true) {
        b = this.input.read();
        // Reads one character at a time and stops at end of input or '\n'. The '\n' is consumed
        // and not kept.
        if (b == -1 || b == '\n') {
          break;
        }
        lineBuffer.append((char) b);
      }

      final int len = lineBuffer.length();
      // Only the end of input with nothing read throws EOFException; an empty line, "\n" or
      // "\r\n", returns "".
      if (len == 0 && b == -1) {
        throw new EOFException();
      }

      if (len > 0 && lineBuffer.charAt(len - 1) == '\r') {
        lineBuffer.deleteCharAt(len - 1);
      }

      return lineBuffer.toString();
    }
  }
  
  private static Console createStandard() {
    
    // The autoflush writer only flushes on println, printf or format, so the overrides below flush
    // explicitly.
    final PrintWriter pw = new PrintWriter(System.out, true);
    
    return new Console() {

      @Override
      public void format(String fmt) {
        
        // Unlike StreamConsole, no newline is added, so input follows the prompt on the same line.
        pw.format(fmt).flush();
      }

      @Override
      public String readLine(final String fmt) {
        format(fmt);
        try {
          return readLine();
        } catch (final IOException ioe) {
          throw new IOError(ioe);
        }
      }

      @Override
      public char[] readPassword(final String fmt) {
        format(fmt);
        final String pwd;

        try {
          pwd = readLine();
        } catch (final IOException ioe) {
          throw new IOError(ioe);
        }

        return pwd.toCharArray();
      }
      
      @Override
      public void printf(final String fmt, final Object... args) {
        
        pw.printf(fmt, args).flush();
      }

      @Override
      public void format(final String fmt, final Object... args) {
        pw.format(fmt, args).flush();
      }
      
      private String readLine() throws IOException, EOFException {
        
        final ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream();
        int b;
        while (true) {
          // Raw bytes are collected and decoded only once the line is complete, so multi-byte
          // characters are not split.
          b = System.in.read();
          if (b == -1 || b == '\n') {
            break;
          }
          lineBuffer.write(b);
        }

        final byte[] line = lineBuffer.toByteArray();
        int len = line.length;
        // As in StreamConsole, only the end of input with nothing read throws EOFException.
        if (len == 0 && b == -1) {
          throw new EOFException();
        }

        if (len > 0 && line[len - 1] == '\r') {
          len--;
        }

        // The bytes are decoded with the platform default charset.
        return new String(line, 0, len);
      }
    };
  }

}
