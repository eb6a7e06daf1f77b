/*
 * Writes each loggable message as one formatted line to an Appendable, flushing it when the
 * Appendable is Flushable. Instances come only from using(out).build(), which falls back to an
 * INFO sink context when none was set. The SinkBase parent stamps the request identifier and
 * filters by level before record runs, so record sees only messages that pass.
 */
package oracle.dbtools.common.logging;

import java.io.Flushable;
import java.io.IOException;
import java.util.logging.Level;

/**
 * A sink that writes each message as a line of text to an Appendable.
 */
public class AppendableLogSink extends LogMessage.SinkBase<AppendableLogSink> implements LogSink
{
  private AppendableLogSink(LogMessage.SinkContext context, Appendable out)
  {
    super(context);
    this.out = out;
  }

  @Override
  protected AppendableLogSink record(LogMessage.Builder prepared)
  {
    // Locking on the Appendable itself keeps lines from different threads, or from sinks sharing
    // the same Appendable, from interleaving.
    synchronized (out) {
      try {
        out.append(FORMATTER.format(prepared));
        if (out instanceof Flushable)
          ((Flushable) out).flush();
      }
      catch (IOException e) {
        // the stream is gone, nowhere to report it
      }
    }
    return this;
  }

  public static Builder using(Appendable out)
  {
    return new Builder(out);
  }

  private final Appendable out;
  private static final JDKLogFormatter FORMATTER = JDKLogFormatter.builder().build();

  public static final class Builder
  {
    private Builder(Appendable out)
    {
      this.out = out;
    }

    public Builder sinkContext(LogMessage.SinkContext context)
    {
      this.context = context;
      return this;
    }

    public AppendableLogSink build()
    {
      // For example, using(System.out).build() records INFO, WARNING and SEVERE messages and
      // discards FINE and below.
      return new AppendableLogSink(context == null ? LogMessage.sinkContext(Level.INFO).build() : context, out);
    }

    private final Appendable out;
    private LogMessage.SinkContext context;
  }
}
