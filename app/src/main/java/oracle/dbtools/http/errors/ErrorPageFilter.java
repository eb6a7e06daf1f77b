/*
 * Wraps the rest of the filter chain so that a request ends with either a generated status page or
 * an error page. It runs the downstream chain first. If that returns and the response still needs
 * a body, StatusResponseRenderer produces it; otherwise the buffer is just flushed. If anything is
 * thrown, the error is first rechecked for a trailing-slash redirect, then logged with the tracing
 * context and rendered by ErrorPageRenderer. Both renderers get the same inputs: the request log
 * as a trace, the instant and the ECID captured before dispatch.
 */
package oracle.dbtools.http.errors;

import java.io.IOException;
import java.time.Clock;
import java.time.Instant;
import java.util.logging.Level;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.logging.JDKLogFormatter;
import oracle.dbtools.common.logging.LogMessage;
import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.http.entrypoint.RequestLogSink;
import oracle.dbtools.http.filters.FilterChainImpl;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.forwarding.TrailingSlashes;
import oracle.dbtools.http.servlet.HasServletResponse;
import oracle.dbtools.http.servlet.ServletResponseState;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Priority( ring = 0, value = Integer.MAX_VALUE - 1 )
@Provides
public class ErrorPageFilter extends HttpFilter
{
   @Inject
   ErrorPageFilter( LogPipe log, Clock clock, @Named( "debug.printDebugToScreen" ) boolean printDebugToScreen, @Optional @Named( "error.externalPath" ) String externalErrorPath,
                    TrailingSlashes trailingSlashes )
   {
      this.errorLogger = new ErrorLogger( log );
      this.clock = clock;
      this.printDebugToScreen = printDebugToScreen;
      this.externalErrorPath = externalErrorPath;
      this.trailingSlashes = trailingSlashes;
   }

   @Override
   protected void doFilter( HttpServletRequest request, HttpServletResponse response, FilterChain chain ) throws IOException, ServletException
   {
      Services services = requestScope( request );
      // The chain is copied before chain.doFilter uses it, so that checkForMissingTrailingSlash
      // can repeat dispatch from this position after a failure.
      FilterChain beforeDispatch = ((FilterChainImpl) chain).duplicate();
      RequestLogSink requestLog = services.acquire( RequestLogSink.class );
      Log log = services.acquire( Log.class );
      ResponseFlusher flusher = new ResponseFlusher( log, request );
      RequestTracingContext tracingContext = services.acquire( RequestTracingContext.class );
      ECID ecid = tracingContext.ecid();
      // Taken before dispatch, so the page shows when the request reached this filter rather than
      // when the page was rendered.
      Instant now = clock.instant();
      try
      {
         chain.doFilter( request, response );
         // Built only after the chain has run, so it includes the messages that downstream code
         // logged for this request.
         String trace = trace( requestLog );
         // Only a ServletResponseState can report that a body is still owed. For any other
         // response type, the inner if is skipped and the buffer is flushed below.
         if ( response instanceof ServletResponseState )
            if ( ( (ServletResponseState) response ).requiresResponseBody() )
            {
               // Response body still needs to be generated
               HasServletResponse renderer = new StatusResponseRenderer( errorLogger.log(), printDebugToScreen, externalErrorPath, trace, now, ecid );
               renderer.service( request, response );
               // Returning here skips the flush, leaving the renderer to complete the response.
               return;
            }
         // Response has been generated already, so just ensure it is flushed.
         flusher.flushBuffer( response );
      }
      catch ( Throwable t )
      {
         // Throwable is caught, so Errors are also turned into a page rather than reaching the
         // container.
         Throwable error = checkForMissingTrailingSlash( request, beforeDispatch, t );
         String trace = trace( requestLog );
         // Logging happens after the trailing-slash check, so a redirect is logged as the
         // MovedPermanentlyException rather than as the original error.
         errorLogger.log( tracingContext, error );
         HasServletResponse renderer = new ErrorPageRenderer( errorLogger.log(), printDebugToScreen, externalErrorPath, trace, now, ecid, error );
         renderer.service( request, response );
      }
   }

   /**
    * Returns t unchanged unless it is a ServletResponseException and TrailingSlashes returns a
    * location for its status. For example, if the check returns a location for status 404, the 404
    * is replaced by a MovedPermanentlyException to that location.
    */
   private Throwable checkForMissingTrailingSlash( HttpServletRequest request, FilterChain chain, Throwable t )
   {
      Throwable error = t;
      // Repeat the request dispatch check to see if the path needs a trailing slash
      // and should redirect.
      if ( t instanceof ServletResponseException )
      {
         int status = ( (ServletResponseException) t ).statusCode();
         String location = trailingSlashes.checkForMissingTrailingSlash( request, chain, status );
         if ( location != null )
            error = new MovedPermanentlyException( location );
      }
      return error;
   }

   /**
    * Formats and concatenates the messages the sink returns for Level.FINE; an empty log gives "".
    */
   private String trace( RequestLogSink requestLog ) throws IOException
   {
      Iterable<LogMessage> logs = requestLog.logs( Level.FINE );
      StringBuilder b = new StringBuilder();
      for ( LogMessage lr : logs )
         b.append( LOG_FORMATTER.format( lr ) );
      return b.toString();
   }

   private final Clock clock;
   private final ErrorLogger errorLogger;
   private final String externalErrorPath;
   private final boolean printDebugToScreen;
   private final TrailingSlashes trailingSlashes;

   private static final JDKLogFormatter LOG_FORMATTER = JDKLogFormatter.builder().hideAll().build();
}
