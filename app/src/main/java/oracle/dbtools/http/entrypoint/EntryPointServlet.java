/*
 * Front door for web requests. It builds the per-request tracing context, log sink and timer,
 * checks and normalizes the request URI, binds the application service scope to the request, and
 * hands the request to EntryPoint. Any Throwable raised along that path is logged against the
 * request's ECID and turned into an error page written to the raw request and response. The timer
 * started for the request is stopped whether or not the request succeeds.
 */
package oracle.dbtools.http.entrypoint;

import java.io.IOException;
import java.time.Clock;
import java.time.Instant;
import java.util.logging.Level;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.locale.LocalePreferences;
import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.ExecutionTiming;
import oracle.dbtools.common.timing.TimingPoints;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.entrypoint.WebApplicationRequestDispatcher;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.ecid.ECIDs;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.ErrorLogger;
import oracle.dbtools.http.errors.ErrorPageRenderer;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.RequestTracingContext;
import oracle.dbtools.http.servlet.HasServletResponse;
import oracle.dbtools.http.servlet.HttpResponses;
import oracle.dbtools.http.servlet.NormalizedHttpServletRequest;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.common.locale.LocalePreference;

@Provides
public class EntryPointServlet implements WebApplicationRequestDispatcher {
  private final Clock clock;
  private final ECIDs ecids;
  private final String externalErrorPath;
  private final Level level;
  private final LocalePreferences localePreferences;
  private final LogPipe log;
  private final boolean printDebugToScreen;
  private final LogSink sink;
  private final ExecutionTimers timers;
  private final RequestURIValidator uriValidator;
  
  @Inject
  EntryPointServlet(final LogPipe log, final LogSink sink, final Level level, final Clock clock,
      final ExecutionTimers timers, final ECIDs ecids, final LocalePreferences localePreferences,
      @Named("debug.printDebugToScreen") final boolean printDebugToScreen,
      @Optional @Named("error.externalPath") final String externalErrorPath) {
    this.log = log;
    this.sink = sink;
    this.level = level;
    this.clock = clock;
    this.timers = timers;
    this.ecids = ecids;
    this.localePreferences = localePreferences;
    this.printDebugToScreen = printDebugToScreen;
    this.externalErrorPath = externalErrorPath;
    this.uriValidator = new RequestURIValidator();
  }
  
  @Override
  public void service(final ServletConfig servletConfig, final HttpServletRequest request, final HttpServletResponse response)
      throws ServletException, IOException {
    // Taken first, so that the error page is given the moment the request arrived.
    Instant requestStartTimestamp = clock.instant();
    final EntryPointContext context = entryPointContext(servletConfig, request);
    final ExecutionTiming timer = context.timers().timer(TimingPoints.request(request)).start();
    try {
      // This sits outside the catch below: if setting the default encoding fails, the exception
      // leaves this method without an error page, though the timer still stops.
      if (request.getCharacterEncoding() == null) {
        request.setCharacterEncoding(Text.defaultEncoding());
      }
      try {
        final UriRequest uri = UriRequest.uriRequest(request);
        // Stored before validation, so the parsed URI is on the request even on the error path.
        request.setAttribute(UriRequest.URI_REQUEST_ATTRIBUTE, uri);
        // An illegal URI throws here, before any service scope is touched, and the catch turns
        // URIs.IllegalURIException into a BadRequestException whose reason is keyed "url".
        uriValidator.validate(uri.uri());
        final HttpServletRequest normalizedRequest = new NormalizedHttpServletRequest(request);
        final Services applicationScope = applicationScope(servletConfig);
        final ServletRequests requests = ServletRequests.getInstance();
        final HttpServletRequest withServicesScope = requests.services(normalizedRequest, applicationScope);
        // The response is normalized against the request that already carries the application
        // scope, so HttpResponses can see that scope.
        final HttpServletResponse normalizedResponse = normalize(applicationScope, withServicesScope, response);
        final EntryPoint entryPoint = applicationScope.acquire(EntryPoint.class);
        entryPoint.service(context, withServicesScope, normalizedResponse);
      } catch (Throwable e) {
        Throwable t = e;
        // Only this URI failure is reclassified; every other throwable reaches the logger and the
        // renderer unchanged.
        if (t instanceof URIs.IllegalURIException) {
          t = new BadRequestException(t,
              Reason.reason("url", new TranslatableMessage(HttpMessages.class, "IllegalCharacters", "")));
        }
        final ErrorLogger errors = new ErrorLogger(log);
        errors.log(context.tracingContext(), t);
        // Rendering goes to the original request and response rather than the normalized wrappers,
        // because a failure may happen before those wrappers exist.
        final HasServletResponse renderer = new ErrorPageRenderer(log, printDebugToScreen, externalErrorPath, "", requestStartTimestamp, context.tracingContext()
            .ecid(), t);
        renderer.service(request, response);
      }
    } finally {
      timer.stop();
    }
  }
  
  /**
   * Throws IllegalStateException when the servlet context holds no ApplicationContext, or when
   * that context has no services; in service() this ends up as an error page.
   */
  private Services applicationScope(final ServletConfig servletConfig) {
    final ServletContext servletContext = servletConfig.getServletContext();
    final ApplicationContext app = (ApplicationContext)servletContext
        .getAttribute(ApplicationContext.APPLICATION_CONTEXT);
    if (app == null) {
      throw new IllegalStateException();
    }
    final Services applicationScope = app.services();
    if (applicationScope == null) {
      throw new IllegalStateException();
    }
    return applicationScope;
  }
  
  private EntryPointContext entryPointContext(final ServletConfig servletConfig, final HttpServletRequest request) {
    java.util.Optional<ECID> existingEcid = ecids.external(request);
    // An ECID that ecids finds on the incoming request is reused, otherwise a random one is made;
    // it is stored on the request so that later code reads the same id.
    ECID ecid = existingEcid.isPresent() ? existingEcid.get() : ECID.random();
    request.setAttribute("oracle.dbtools.http.ecid", ecid);
    // Levels coarser than FINE are collapsed. A configured INFO (800 > 500) gives the request sink
    // FINE if debug output goes to the screen, and OFF otherwise, while FINE or finer, such as
    // FINER (400), is kept as configured.
    final Level level = this.level.intValue() > Level.FINE.intValue() ? printDebugToScreen ? Level.FINE : Level.OFF : this.level;
    final RequestTracingContext tracingContext = RequestTracingContext.from(request, ecid);
    final RequestLogSink requestLogSink = new RequestLogSink(request, ecid, level, sink);
    final LocalePreference localePreference = localePreferences.preference(request);
    return new EntryPointContext(clock, servletConfig, localePreference, timers,
        tracingContext, requestLogSink);
  }
  
  private HttpServletResponse normalize(final Services applicationScope, final HttpServletRequest request,
      final HttpServletResponse response) {
    final HttpResponses responses = applicationScope.acquire(HttpResponses.class);
    return responses.normalize(request, response);
  }
  
}
