/*
 * Implements the plugin Log interface for a scope. Each level-specific call becomes a LogMessage
 * builder, timestamped by the injected clock and handed to the injected sink. Every one of these
 * methods sends either text or a throwable, passing null for the other.
 */
package oracle.dbtools.common.logging;

import java.time.Clock;
import java.util.logging.Level;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The Log of a scope: turns each call into a message, stamped with the clock, for the scope's sink.
 */
@Provides
public class LogPipe implements Log
{
  @Inject
  public LogPipe(Clock clock, LogSink sink)
  {
    this.clock = clock;
    this.sink = sink;
  }

  @Override
  public boolean isLoggable(Level level)
  {
    // This delegates to the sink, so callers can skip costly message construction using the same
    // threshold the sink applies.
    return sink.isLoggable(level);
  }

  @Override
  public void fine(String msg)
  {
    log(Level.FINE, msg, null);
  }

  @Override
  public void fine(Throwable t)
  {
    log(Level.FINE, null, t);
  }

  public void finer(String msg)
  {
    log(Level.FINER, msg, null);
  }

  public void finer(Throwable t)
  {
    log(Level.FINER, null, t);
  }

  @Override
  public void finest(String msg)
  {
    log(Level.FINEST, msg, null);
  }

  @Override
  public void finest(Throwable t)
  {
    log(Level.FINEST, null, t);
  }

  @Override
  public void info(String msg)
  {
    log(Level.INFO, msg, null);
  }

  public void info(Throwable t)
  {
    log(Level.INFO, null, t);
  }

  @Override
  public void severe(String msg)
  {
    log(Level.SEVERE, msg, null);
  }

  @Override
  public void severe(Throwable t)
  {
    log(Level.SEVERE, null, t);
  }

  @Override
  public void warning(String msg)
  {
    log(Level.WARNING, msg, null);
  }

  @Override
  public void warning(Throwable t)
  {
    log(Level.WARNING, null, t);
  }

  private void log(Level level, String msg, Throwable t)
  {
    // Checking the level first avoids reading the clock and building a message when the sink would
    // discard it.
    if (sink.isLoggable(level))
      sink.log(new LogMessage.Builder(level, clock.instant()).message(msg).thrown(t));
  }

  private final Clock clock;
  private final LogSink sink;
}
