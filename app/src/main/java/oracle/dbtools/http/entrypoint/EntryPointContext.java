package oracle.dbtools.http.entrypoint;

import java.time.Clock;

import javax.servlet.ServletConfig;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.http.errors.RequestTracingContext;
import oracle.dbtools.common.locale.LocalePreference;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * What one request brings to its scope: its log, tracing context, locales, servlet config and
 * timers.
 */
public class EntryPointContext {
  private final Clock clock;
  private final ServletConfig servletConfig;
  private final LocalePreference localePreference;
  private final ExecutionTimers timers;
  private final RequestTracingContext tracingContext;
  private final RequestLogSink sink;
  
  EntryPointContext(Clock clock, ServletConfig servletConfig, LocalePreference localePreference, ExecutionTimers timers,
      RequestTracingContext tracingContext, RequestLogSink sink) {
    this.clock = clock;
    this.servletConfig = servletConfig;
    this.localePreference = localePreference;
    this.timers = timers;
    this.tracingContext = tracingContext;
    this.sink = sink;
  }
  
  public ServletConfig servletConfig() {
    return servletConfig;
  }
  
  public ExecutionTimers timers() {
    return timers;
  }
  
  public RequestTracingContext tracingContext() {
    return tracingContext;
  }
  
  /**
   * Everything logged in the scope goes through the request's sink, which keeps it for the error
   * page and passes on what the shared sink accepts.
   */
  void inject(Services.Builder scope) {
    LogPipe log = new LogPipe(clock, sink);
    scope.set(RequestLogSink.class, sink).set(LogSink.class, sink).set(LogPipe.class, log).set(Log.class, log)
        .set(RequestTracingContext.class, tracingContext).set(LocalePreference.class, localePreference)
        .set(ServletConfig.class, servletConfig).set(ExecutionTimers.class, timers);
  }
}
