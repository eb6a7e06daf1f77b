package oracle.dbtools.common.logging;

import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;

import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.identifiers.TenantIdentifier;
import oracle.dbtools.common.timing.TimingPoint;
import oracle.dbtools.common.util.Text;

/**
 * Renders a LogMessage as plain text, one record per call, writing only the fields in its set.
 */
public class JDKLogFormatter extends LogMessage.Serializer
{
  public JDKLogFormatter()
  {
    // Copies ALL so that each formatter owns its own field set.
    this(new LinkedHashSet<>(ALL));
  }
  
  private JDKLogFormatter(Set<Field> fields)
  {
    this.fields = fields;
  }
  
  /**
   * This method formats the supplied message to a String.
   * <p>
   * Only the enabled fields are emitted: the timestamp and the padded level first,
   * then the ECID, the tenant and either the HTTP or the timing context, followed
   * by the message text and, if present, the stack trace of the thrown error.
   * 
   * @param message The message to format; must not be null.
   * @returns A formatted log record
   */
  @Override
  public String format(LogMessage message)
  {
    // Records with a thrown error start with a larger buffer because the stack trace usually
    // dominates their length.
    StringBuilder output = new StringBuilder(message.thrown().isPresent() ? EXCEPTION_BUFFER_SIZE : LOG_BUFFER_SIZE);
    
    if (fields.contains(Field.TIMESTAMP)) {
      output.append(format(message.instant()));
      output.append(' ');
    }
    
    if (fields.contains(Field.LEVEL)) {
      output.append(format(message.level()));
      output.append(' ');
    }
    
    if (fields.contains(Field.ECID) && message.ecid().isPresent()) {
      ECID ecid = message.ecid().get();
      
      output.append('<');
      output.append(ecid.toString());
      output.append("> ");
    }
    
    if (fields.contains(Field.TENANT) && message.tenant().isPresent()) {
      TenantIdentifier tenant = message.tenant().get();
      
      output.append('[');
      output.append(tenant.toString());
      output.append("] ");  
    }
    
    if (fields.contains(Field.HTTP) && message.http().isPresent()) {
      LogMessage.HttpContext http = message.http().get();
      
      String host = http.host();
      String method = http.method();
      
      // The method is cut to at most 8 characters. For example, a 10-character method keeps only
      // its first 8.
      output.append(method.substring(0, Math.min(method.length(), 8)));
      output.append(' ');
      output.append(host);
      output.append(' ');
      
      String path = http.requestTarget();
      output.append(path);
      
      int statusCode = http.statusCode();
      
      output.append(' ');
      output.append(statusCode);
      output.append(' ');
    }
    else if (fields.contains(Field.TIMING) && message.timing().isPresent()) {
      LogMessage.TimingContext timing = message.timing().get();

      output.append("[TE] ");
      output.append(timing.name());
      output.append(" start: ");
      output.append(timing.start());
      output.append(" duration: ");
      output.append(timing.duration().toMillis());
      output.append("ms");
    }
    
    String msg = message(message);
    
    output.append(msg);
    
    Optional<Throwable> thrown = message.thrown();
    
    if (thrown.isPresent()) {
      output.append('\n');

      stackTrace(output, thrown.get());
    }
    
    // Every record ends in a newline, including those that end with a stack trace.
    output.append('\n');
    
    return output.toString();
  }
  
  public Builder modify()
  {
    return new Builder().hideAll().show(fields);
  }
  
  /**
   * Never returns null. The order of preference is the message text, then the error's message,
   * then the error's class name, then the empty string.
   */
  private String message(LogMessage message)
  {
    String msg = message.message();
    if (msg == null) {
      // Fall back to the error's message or class name
      Optional<Throwable> thrown = message.thrown();
      
      if (thrown.isPresent()) {
        Throwable t = thrown.get();
        
        msg = t.getMessage();
        
        if (msg == null)
          msg = t.getClass().getName();
      }
    }
    
    if (msg == null)
      msg = "";
    
    return msg;
  }
  
  public static JDKLogFormatter.Builder builder()
  {
    return new Builder();
  }
  
  /**
   * Writes the layout used by Throwable.printStackTrace for the error and its cause chain, but
   * leaves out suppressed exceptions. A null error writes nothing. An IOException from the
   * Appendable is rethrown unchecked.
   */
  public static void stackTrace(Appendable s, Throwable t)
  {
    if (t != null) {
      try {
        s.append(t.toString());
        s.append('\n');
        
        StackTraceElement[] trace = t.getStackTrace();
        
        stackTrace(s, trace);
        
        Throwable cause = t.getCause();
        
        if (cause != null)
          stackTraceAsCause(s, cause, trace);
      }
      catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  
  private final Set<Field> fields;
  
  /**
   * Format the given Instant as a UTC timestamp with millisecond precision.
   */
  static String format(Instant instant)
  {
    // The formatter always prints exactly three fractional digits followed by Z. Truncating first
    // keeps finer digits from being shown.
    return INSTANT_FORMATTER.format(instant.truncatedTo(ChronoUnit.MILLIS));
  }

  /**
   * Format the Level with a fixed width to assist in making the log output
   * more structured
   */
  static String format(Level level)
  {
    // Pads the name to the width of FINE_TIMING's name. StringBuilder.replace clamps its end
    // index, so a longer name is kept whole rather than cut.
    StringBuilder padded = new StringBuilder(EMPTY_LEVEL);
    String name = level.getName();
    
    padded.replace(0, name.length(), name);
    
    return padded.toString();
  }
  
  private static void stackTrace(Appendable s, StackTraceElement[] trace)
  {
    stackTrace(s, trace, 0, trace.length);
  }
  
  private static void stackTrace(Appendable s, StackTraceElement[] trace, int offset, int length)
  {
    // The length parameter is an exclusive end index, not a count.
    for (int i = offset; i < length; i++) {
      try {
        s.append("\tat ");
        s.append(trace[i].toString());
        s.append('\n');
      }
      catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }
  
  /**
   * Recursively print the stack trace for the cause, with diff generation
   * <p>
   * The frames shared with the enclosing trace are counted and summarized instead
   * of being printed again.
   * 
   * @param t An intermediate exception to interrogate for the trace, cannot be null
   * @param causedTrace The stack trace from the caused exception, cannot be null
   */
  private static void stackTraceAsCause(Appendable s, Throwable t, StackTraceElement[] causedTrace)
  {
    StackTraceElement[] trace = t.getStackTrace();
    
    // Walks both traces from their outermost frame while the frames match. m ends on the last
    // frame unique to this cause. For example, a 5-frame cause whose last 2 frames match the
    // enclosing trace prints frames 0..2 and then "... 2 more".
    int m = trace.length - 1;
    int n = causedTrace.length - 1;
    
    while (m >= 0 && n >= 0 && trace[m].equals(causedTrace[n]))
    {
      m--;
      n--;
    }
    
    int framesInCommon = trace.length - 1 - m;
    
    try {
      s.append("Caused by: ");
      s.append(t.toString());
      s.append('\n');
      
      stackTrace(s, trace, 0, m + 1);
      
      if (framesInCommon != 0)
        s.append("\t... " + framesInCommon + " more\n");
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
    
    Throwable cause = t.getCause();
    
    // Each cause is compared against its immediate enclosing trace, not against the top-level one.
    if (cause != null)
      stackTraceAsCause(s, cause, trace);
  }
  
  /**
   * Sets the width of the level column.
   */
  private static final int _LONGEST_LEVEL = TimingPoint.FINE_TIMING.getName().length();
  
  /**
   * Output order is fixed by format(), whatever the order of this set.
   */
  private static final Set<Field> ALL = new LinkedHashSet<>(Arrays.asList(Field.values()));
  private static final String EMPTY_LEVEL = Text.of(' ', _LONGEST_LEVEL);
  
  private static final int EXCEPTION_BUFFER_SIZE = 8192;

  private static final DateTimeFormatter INSTANT_FORMATTER = new DateTimeFormatterBuilder().appendInstant(3).toFormatter();
  
  private static final int LOG_BUFFER_SIZE = 1024;

  public static class Builder
  {
    private Builder()
    {
    }
    
    public JDKLogFormatter build()
    {
      // The set is copied, so later changes made through this builder do not reach the built
      // formatter.
      return new JDKLogFormatter(new LinkedHashSet<>(fields));
    }
    
    public Builder hide(Field field)
    {
      fields.remove(field);
      
      return this;
    }
    
    public Builder hideAll()
    {
      fields.clear();
      
      return this;
    }
    
    public Builder show(Field field)
    {
      fields.add(field);
      
      return this;
    }
    
    public Builder show(Field... fields)
    {
      return show(Arrays.asList(fields));
    }
    
    public Builder show(Iterable<Field> fields)
    {
      for (Field field : fields)
        this.fields.add(field);
      
      return this;
    }
    
    /**
     * Starts with every field shown; use hide or hideAll to remove fields.
     */
    private final Set<Field> fields = new LinkedHashSet<>(JDKLogFormatter.ALL);
  }
  
  enum Field
  {
    ECID,
    HTTP,
    LEVEL,
    TENANT,
    TIMESTAMP,
    TIMING
  }
}
