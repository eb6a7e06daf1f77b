/*
 * Per-request log sink that stamps messages with the request's ECID, buffers them in memory, and
 * forwards each one the wrapped shared sink accepts. The buffered messages can be read back oldest
 * first, optionally filtered by a minimum level.
 */
package oracle.dbtools.http.entrypoint;

import java.util.Deque;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.logging.LogMessage;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.MaxSizeArrayDeque;
import oracle.dbtools.common.util.Selector;

public class RequestLogSink extends LogMessage.SinkBase<RequestLogSink> implements LogSink {
  private final Deque<LogMessage> logs;
  private final LogSink sink;
  
  RequestLogSink(HttpServletRequest request, ECID ecid, Level level, LogSink sink) {
    super(LogMessage.sinkContext(level).ecid(() -> ecid).build());
    this.sink = sink;
    // Created as a MaxSizeArrayDeque of size 64; push places each new message at its head.
    logs = new MaxSizeArrayDeque<>(64);
  }

  public ECID ecid() {
    return super.context.ecid();
  }
  
  @Override
  public boolean isLoggable(final Level level) {
    // True when either the shared sink or this request's own level accepts the level, so a message
    // can be kept for the request even when the shared sink ignores it.
    return sink.isLoggable(level) || super.isLoggable(level);
  }
  
  @Override
  public RequestLogSink record(final LogMessage.Builder lr) {
    // Every recorded message is buffered; only forwarding depends on the shared sink's level.
    logs.push(lr.build());
    if (sink.isLoggable(lr.level())) {
      sink.log(lr);
    }
    return this;
  }
  
  public Iterable<LogMessage> logs() {
    // Messages are pushed at the head, so reversing the deque yields them oldest first.
    return Iterables.reverse(logs);
  }
  
  public Iterable<LogMessage> logs(final Level level) {
    return Iterables.select(logs(), new Selector<LogMessage>() {
      @Override
      public Boolean apply(final LogMessage lr) {
        // Keeps messages at or above the threshold; for example, WARNING (900) passes a threshold
        // of INFO (800).
        return lr.level().intValue() >= level.intValue();
      }
    });
  }
  
}
