/*
 * Keeps log messages in memory so they can be read back later. Each level method hands its text or
 * error to a LogPipe, which is created with the context's clock and this recorder. Messages that
 * reach record are built and appended to a list in arrival order. messages, size, dump and clear
 * all read or reset that one list.
 */
package oracle.dbtools.common.logging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import oracle.dbtools.common.util.HasSize;
import oracle.dbtools.plugin.api.logging.Log;

public class LogRecorder extends LogMessage.SinkBase<LogRecorder> implements Log, LogSink, HasSize
{
  public LogRecorder()
  {
    // The default context is built for Level.FINE.
    this(DEFAULT_SINK_CONTEXT);
  }
  
  public LogRecorder(LogMessage.SinkContext context)
  {
    super(context);
    
    // Passing this makes the pipe's output come back to this recorder. The pipe is created after
    // super so that the context's clock is available.
    this.pipe = new LogPipe(context.clock(), this);
  }

  /**
   * Remove any recorded messages from this log
   * 
   * @returns This log recorder for fluent pipelining
   */
  public LogRecorder clear()
  {
    messages.clear();
    
    return this;
  }

  @Override
  public boolean isLoggable(Level level)
  {
    return LogSink.super.isLoggable(level);
  }
  
  /**
   * Writes one "LEVEL: text" line per recorded message, in recording order. Under the Appendable
   * contract, a null message text is written as "null".
   */
  public void dump(Appendable out) throws IOException
  {
    for (LogMessage record : messages()) {
      out.append(record.level().getName());
      out.append(": ");
      out.append(record.message());
      out.append('\n');
    }
  }
  
  @Override
  public void fine(String msg)
  {
    this.pipe.fine(msg);
  }
  
  @Override
  public void fine(Throwable t)
  {
    this.pipe.fine(t);
  }
  
  public void finer(String msg)
  {
    this.pipe.finer(msg);
  }

  public void finer(Throwable t)
  {
    this.pipe.finer(t);
  }

  @Override
  public void finest(String msg)
  {
    this.pipe.finest(msg);
  }
  
  @Override
  public void finest(Throwable t)
  {
    this.pipe.finest(t);
  }

  @Override
  public void info(String msg)
  {
    this.pipe.info(msg);
  }
  
  public void info(Throwable t)
  {
    this.pipe.info(t);
  }
  
  /**
   * Determine the current set of recorded log messages
   * <p>
   * Returns an immutable view over the recorded set of log messages.
   * 
   * @returns An unmodifiable view over the current message set
   */
  public List<LogMessage> messages()
  {
    // The wrapper is a live view, so messages recorded later appear in it, while callers cannot
    // add to or remove from the list.
    return Collections.unmodifiableList(messages);
  }

  @Override
  public void severe(String msg)
  {
    this.pipe.severe(msg);
  }
  
  @Override
  public void severe(Throwable t)
  {
    this.pipe.severe(t);
  }
  
  @Override
  public int size()
  {
    return messages.size();
  }
  
  @Override
  public void warning(String msg)
  {
    this.pipe.warning(msg);
  }
  
  @Override
  public void warning(Throwable t)
  { 
    this.pipe.warning(t);
  }
  
  @Override
  protected LogRecorder record(LogMessage.Builder prepared)
  {
    // The builder is turned into an immutable message at the moment it is recorded.
    messages.add(prepared.build());
    
    return this;
  }
  
  private final List<LogMessage> messages = new ArrayList<>();
  private final LogPipe pipe;
  
  private static final LogMessage.SinkContext DEFAULT_SINK_CONTEXT = LogMessage.sinkContext(Level.FINE).build();
}
