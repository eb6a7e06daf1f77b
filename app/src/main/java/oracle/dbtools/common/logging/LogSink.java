/*
 * A destination for log messages whose default level check comes from its context: at or above the
 * context level passes, and an OFF context passes nothing.
 */
package oracle.dbtools.common.logging;

import java.util.logging.Level;

/**
 * Where log messages go.
 */
public interface LogSink
{
  LogMessage.SinkContext context();

  LogSink log(LogMessage.Builder message);

  default boolean isLoggable(Level level)
  {
    return level.intValue() >= context().level().intValue() && context().level() != Level.OFF;
  }
}
