/*
 * Picks one sink when it is constructed and forwards every context and log call to it. That sink
 * is the JDK logging sink on the product and timing loggers when err is a system stream, or
 * otherwise a sink writing to err.
 */
package oracle.dbtools.common.logging;

public final class SystemLogSink implements LogSink
{
  @Override
  public LogMessage.SinkContext context()
  {
    return delegate.context();
  }
  
  @Override
  public SystemLogSink log(LogMessage.Builder message)
  {
    delegate.log(message);
    
    return this;
  }

  public static SystemLogSink using(LogMessage.SinkContext context, Appendable err)
  {
    return new SystemLogSink(context, err);
  }
  
  private SystemLogSink(LogMessage.SinkContext context, Appendable err)
  {
    LogSink sink = AppendableLogSink.using(err).sinkContext(context).build();
    
    boolean isSystem = SystemStreams.isSystem(err);
    
    // A system stream is routed through JDK logging instead of the Appendable sink built just
    // above.
    if (isSystem)
      sink = JDKLogSink.using(context, LogNamespace.PRODUCT.logger(), LogNamespace.TIMING.logger());

    delegate = sink;
  }
  
  private final LogSink delegate;
}
