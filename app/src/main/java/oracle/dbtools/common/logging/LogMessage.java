/*
 * Models one log event and the parts every sink shares. A LogMessage.Builder is filled with level,
 * instant, text and optional context, then passed to a sink's log method. SinkBase fills in the
 * sink's request identifier when the message has none, checks the level against its SinkContext
 * and hands the builder to record. A sink that keeps a message calls build to get an independent
 * copy. SinkContext carries the minimum level, a clock and a supplier of the request identifier.
 * Serializer lets one text format render both these messages and java.util.logging records.
 */
package oracle.dbtools.common.logging;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.identifiers.TenantIdentifier;
import oracle.dbtools.common.timing.Clocks;

/**
 * One logged event: its level, text, error and the context it happened in.
 */
public class LogMessage
{
  /**
   * Level and instant are fixed at construction; all other fields start null and are set through
   * Builder.
   */
  LogMessage(Level level, Instant instant)
  {
    this.level = level;
    this.instant = instant;
  }

  public Level level()
  {
    return level;
  }

  public String message()
  {
    return message;
  }

  public Instant instant()
  {
    return instant;
  }

  public Optional<Throwable> thrown()
  {
    return Optional.ofNullable(thrown);
  }

  public Optional<ECID> ecid()
  {
    return Optional.ofNullable(ecid);
  }

  public Optional<TenantIdentifier> tenant()
  {
    return Optional.ofNullable(tenant);
  }

  public Optional<HttpContext> http()
  {
    return Optional.ofNullable(http);
  }

  public Optional<TimingContext> timing()
  {
    return Optional.ofNullable(timing);
  }

  /**
   * The namespace is derived from the level on each call rather than stored.
   */
  public LogNamespace namespace()
  {
    return LogNamespace.valueOf(level);
  }

  public static SinkContext.Builder sinkContext(Level level)
  {
    return new SinkContext.Builder(level);
  }

  /**
   * The fields are package-private so that Builder can set them directly and SinkBase.log can test
   * ecid without going through Optional.
   */
  final Level level;
  final Instant instant;
  String message;
  Throwable thrown;
  ECID ecid;
  TenantIdentifier tenant;
  HttpContext http;
  TimingContext timing;

  /**
   * A message being prepared; sinks receive it and may keep the immutable copy that build gives.
   */
  public static class Builder extends LogMessage
  {
    public Builder(Level level, Instant instant)
    {
      super(level, instant);
    }

    public Builder message(String message)
    {
      this.message = message;
      return this;
    }

    public Builder thrown(Throwable thrown)
    {
      this.thrown = thrown;
      return this;
    }

    public Builder ecid(ECID ecid)
    {
      this.ecid = ecid;
      return this;
    }

    public Builder tenant(TenantIdentifier tenant)
    {
      this.tenant = tenant;
      return this;
    }

    public Builder http(HttpContext http)
    {
      this.http = http;
      return this;
    }

    public Builder timing(TimingContext timing)
    {
      this.timing = timing;
      return this;
    }

    /**
     * Every field is copied into a fresh LogMessage, so later setter calls on the builder do not
     * change the built message.
     */
    public LogMessage build()
    {
      LogMessage m = new LogMessage(level, instant);
      m.message = message;
      m.thrown = thrown;
      m.ecid = ecid;
      m.tenant = tenant;
      m.http = http;
      m.timing = timing;
      return m;
    }
  }

  public interface HttpContext
  {
    String host();

    String method();

    String requestTarget();

    int statusCode();
  }

  public interface TimingContext
  {
    String name();

    Instant start();

    Duration duration();
  }

  /**
   * The level, clock and request identifier that a sink applies to the messages it takes.
   */
  public static final class SinkContext
  {
    private SinkContext(Builder b)
    {
      this.level = b.level;
      this.clock = b.clock;
      this.ecid = b.ecid;
    }

    public Level level()
    {
      return level;
    }

    public Clock clock()
    {
      return clock;
    }

    /**
     * @return the identifier of the request the sink belongs to, or null
     */
    public ECID ecid()
    {
      // The supplier is asked on every call, so the identifier reflects the moment a message is
      // logged; without a supplier the result is null.
      return ecid == null ? null : ecid.get();
    }

    private final Level level;
    private final Clock clock;
    private final Supplier<ECID> ecid;

    public static final class Builder
    {
      private Builder(Level level)
      {
        this.level = level;
      }

      public Builder clock(Clock clock)
      {
        this.clock = clock;
        return this;
      }

      public Builder ecid(Supplier<ECID> ecid)
      {
        this.ecid = ecid;
        return this;
      }

      public SinkContext build()
      {
        return new SinkContext(this);
      }

      private final Level level;
      /**
       * The clock defaults to Clocks.defaultClock() unless clock(...) replaces it; the ecid
       * supplier defaults to none.
       */
      private Clock clock = Clocks.defaultClock();
      private Supplier<ECID> ecid;
    }
  }

  /**
   * Base of the sinks: filters by level, stamps the sink's request identifier, then records.
   */
  public abstract static class SinkBase<T>
  {
    protected SinkBase(SinkContext context)
    {
      this.context = context;
    }

    public SinkContext context()
    {
      return context;
    }

    public boolean isLoggable(Level level)
    {
      // For a FINE (500) context, INFO (800) passes and FINER (400) does not. The OFF check means
      // an OFF context rejects everything, even a message logged at OFF, whose value equals OFF's.
      return level.intValue() >= context.level().intValue() && context.level() != Level.OFF;
    }

    @SuppressWarnings("unchecked")
    public T log(LogMessage.Builder message)
    {
      // The sink's identifier is filled in only when the message has none, so an identifier set by
      // the caller wins. The builder is changed even when the level check then discards the
      // message.
      if (message.ecid == null)
        message.ecid(context.ecid());
      // The unchecked cast returns the sink itself as T, which holds when a subclass passes its
      // own type, as AppendableLogSink does.
      return isLoggable(message.level()) ? record(message) : (T) this;
    }

    protected abstract T record(LogMessage.Builder prepared);

    protected final SinkContext context;
  }

  /**
   * Renders messages as text; JDK log records are rendered through the same format.
   */
  public abstract static class Serializer extends java.util.logging.Formatter
  {
    public abstract String format(LogMessage message);

    @Override
    public String format(LogRecord record)
    {
      // A JDK record becomes a Builder with its level, instant, the text after
      // Formatter.formatMessage substitutes its parameters, and its throwable; it has no request,
      // tenant, HTTP or timing context.
      Builder message = new Builder(record.getLevel(), record.getInstant());
      return format(message.message(formatMessage(record)).thrown(record.getThrown()));
    }
  }
}
