package oracle.dbtools.common.logging;

import java.util.Objects;
import java.util.Optional;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.identifiers.TenantIdentifier;

/**
 * This class serves as an interface between the local logging abstraction
 * and the JDK standard logging API.
 */
public class JDKLogSink extends LogMessage.SinkBase<JDKLogSink> implements LogSink
{
  /**
   * The timing logger is optional; when it is null, timing messages go to the product logger.
   */
  private JDKLogSink(LogMessage.SinkContext context, Logger product, Logger timing)
  {
    super(context);
    
    Objects.requireNonNull(product);
    
    // Console handlers are given this product's formatter before any record is logged.
    configureLogFormatter(product);
    
    if (timing != null)
      configureLogFormatter(timing);
    
    this.product = product;
    this.timing = timing == null ? product : timing;
  }
  
  @Override
  protected JDKLogSink record(LogMessage.Builder prepared)
  {
    // The level check runs before the LogRecord is built, so filtered messages cost no formatting.
    if (isLoggable(prepared)) {
      LogRecord record = toLogRecord(prepared);
      LogNamespace namespace = prepared.namespace();
      
      // Only the TIMING namespace goes to the timing logger; every other namespace goes to the
      // product logger.
      switch (namespace) {
      case TIMING:
        timing.log(record);
        break;
        
      default:
        product.log(record);
      }
    }
    
    return this;
  }

  /**
   * Evaluate this log message, with respect to this sink, to determine if
   * it will be recorded by the sink
   * <p>
   * Returns true when the level of the supplied message is loggable by the logger
   * of its namespace, and false otherwise. Messages that return false will be
   * ignored by the sink.
   * 
   * @param message Cannot be null
   * @returns True if the message is loggable, false otherwise
   * @throws NullPointerException if the given message is null
   */
  private boolean isLoggable(LogMessage.Builder message)
  {
    Level level = message.level();
    
    LogNamespace namespace = message.namespace();
    
    switch (namespace) {
    case TIMING:
      return timing.isLoggable(level);
      
    default:
      return product.isLoggable(level);
    }
  }
  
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

  /**
   * Transform the given message into a record
   * 
   * @param message The message to transform into a record, cannot be null
   * @returns A log record to write to the JDK logging facility
   * @throws NullPointerException if the supplied message is null
   */
  private LogRecord toLogRecord(LogMessage.Builder message)
  {
    // Timestamp and level are left out of the text. They travel in the record's millis and level
    // and are rendered by the handler's formatter. The error is set on the record rather than
    // appended here.
    StringBuilder output = new StringBuilder(1024);
    
    if (message.ecid().isPresent()) {
      ECID ecid = message.ecid().get();
      
      output.append('<');
      output.append(ecid.toString());
      output.append("> ");
    }
    
    if (message.tenant().isPresent()) {
      TenantIdentifier tenant = message.tenant().get();
      
      output.append('[');
      output.append(tenant.toString());
      output.append("] ");  
    }
    
    if (message.http().isPresent()) {
      LogMessage.HttpContext http = message.http().get();
      
      String host = http.host();
      String method = http.method();
      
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
    else if (message.timing().isPresent()) {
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
    
    LogRecord record = new LogRecord(message.level(), output.toString());
    
    // The logger name is the namespace string, not the name of the logger that receives the
    // record.
    record.setLoggerName(message.namespace().namespace());
    record.setMillis(message.instant().toEpochMilli());
    
    Optional<Throwable> thrown = message.thrown();
    
    if (thrown.isPresent())
      record.setThrown(thrown.get());
    
    return record;
  }
  
  public static JDKLogSink using(LogMessage.SinkContext context, Logger product, Logger timing)
  {
    return new JDKLogSink(context, product, timing);
  }
  
  private static void configureLogFormatter(Logger logger)
  {
    for (Handler h : handlers(logger)) {
      // Matches the exact class, so subclasses of ConsoleHandler keep their own formatter.
      if (ConsoleHandler.class == h.getClass()) {
        Formatter existing = h.getFormatter();
        
        // A formatter that is already a JDKLogFormatter is kept, whatever its fields.
        if (existing == null || JDKLogFormatter.class != existing.getClass()) {
          try {
            h.setFormatter(ORDS_FORMATTER);
          }
          catch (Throwable t) {
            logger.log(Level.FINEST, "Ignored error while attempting to configure ORDS Logging Formatter for: " + h.getClass(), t);
          }
        }
      }
    }
  }

  /**
   * Determine the set of JDK handlers associated with the given logger
   * <p>
   * If the logger has no handlers of its own, uses its parent's handlers and has a
   * parent, the parent hierarchy is consulted recursively to discover the handlers.
   * 
   * @param logger Supplies the logger to interrogate for the handlers, cannot be null
   * @returns The set of JDK 'Handler' for this logger
   */
  private static Handler[] handlers(Logger logger)
  {
    Handler[] handlers = logger.getHandlers();
    Logger parent = logger.getParent();
    
    // With no own handlers and parent delegation on, the nearest ancestor with handlers is used,
    // typically the root logger's console handler. With delegation off, an empty array is
    // returned.
    return handlers == null || 0 == handlers.length && logger.getUseParentHandlers() && parent != null ? handlers(parent) : handlers;
  }

  /**
   * One shared formatter with every field shown.
   */
  private static final JDKLogFormatter ORDS_FORMATTER = JDKLogFormatter.builder().build();
  
  private final Logger product;
  private final Logger timing;
}
