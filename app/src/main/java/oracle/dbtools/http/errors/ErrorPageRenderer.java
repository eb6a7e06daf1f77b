/*
 * Turns a thrown error into a complete HTTP response. The constructor maps the Throwable to a
 * ServletResponseException. service then resets the response and lets that exception set the
 * status and headers. When the exception writes no body and the method is neither HEAD nor
 * OPTIONS, service fills an HTML template with the status, timestamp, request id, reasons, a
 * sign-in block and an optional debug trace. The buffer is flushed last, and any IOException is
 * handed to ResponseFlusher.
 */
package oracle.dbtools.http.errors;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.locale.LocalePreference;
import oracle.dbtools.common.locale.LocalePreferences;
import oracle.dbtools.common.util.Template;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.HttpStatusCode;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.logging.Log;

public class ErrorPageRenderer extends ResponseRendererBase
{
   public ErrorPageRenderer( Log log, boolean printDebugToScreen, String errorPathFolder, String trace, Instant timestamp, ECID ecid, Throwable error )
   {
      // The base-class helpers turn the flag into a TracingStatus and the path into a folder; an
      // unusable path is logged and becomes null.
      this( log, tracingStatus( printDebugToScreen ), externalErrorFolder( log, errorPathFolder ), trace, timestamp, ecid, error );
   }

   public ErrorPageRenderer( Log log, TracingStatus tracingStatus, File externalErrorsFolder, String trace, Instant timestamp, ECID ecid, Throwable error )
   {
      super( log, tracingStatus, externalErrorsFolder, timestamp, ecid );
      this.trace = trace;
      // Checked here so that a missing timestamp or ECID fails at construction rather than later
      // in timestamp or requestId.
      Objects.requireNonNull( timestamp );
      Objects.requireNonNull( ecid );
      // The mapping is done once, so every call to service renders the same status and reasons.
      this.error = ERROR_MAPPER.mapError( error );
   }

   @Override
   public boolean service( ServletRequest req, ServletResponse resp ) throws ServletException, IOException
   {
      HttpServletRequest request = (HttpServletRequest) req;
      HttpServletResponse response = (HttpServletResponse) resp;
      String method = request.getMethod();
      ResponseFlusher flusher = new ResponseFlusher( log, request );
      // Once the response is committed, its status and headers can no longer change, so the error
      // is logged and rethrown to the container.
      if ( response.isCommitted() && ( error != null ) )
      {
         log.severe( "Could not generate servlet response from: " + error + " because response was already committed" );
         log.severe( error );
         throw new ServletException( error );
      }
      boolean supportsSignIn = supportsSignIn( error );
      int status = error.statusCode();
      UriRequest uri = uriRequest( request, response );
      try
      {
         // Clears any status, headers and buffered body left by the failed processing, so the
         // error response starts empty.
         response.reset();
         // The exception sets the status and an optional Error-Reason header, and reports whether
         // it wrote a body. The base ServletResponseException returns false, so the template path
         // below runs for it.
         boolean hasBody = error.service( request, response );
         if ( ! hasBody )
         {
            // HEAD and OPTIONS get Content-Length 0 and no HTML.
            if ( ! ( HttpMethod.HEAD.method().equals( method ) || HttpMethod.OPTIONS.method().equals( method ) ) )
            {
               LocalePreference localePreference = LocalePreferences.INSTANCE.preference( request );
               Template errorTemplate = errorTemplate( status, localePreference );
               // If HttpStatusCode.hasBody is false for the status, or no template is found, no
               // page is written and only the status and headers go out.
               if ( HttpStatusCode.hasBody( status ) && ( errorTemplate != null ) )
               {
                  response.setContentType( HTML.mediaType() );
                  String timeStamp = timestamp( request );
                  String requestId = requestId( request );
                  String reasonsHtml = reasons( localePreference, error.reasons() );
                  String unauthorizedHtml = unauthorized( localePreference, uri, status, supportsSignIn );
                  String debugHtml = debug( localePreference, trace, error );
                  // The arguments alternate placeholder name and value; the reasons, unauthorized
                  // and debug fragments may each be "".
                  String html = errorTemplate.encode( STATUS_CODE, Integer.toString( status ), STATUS_MESSAGE, HttpStatusCode.message( status ), TIME_STAMP, timeStamp, REQUEST_ID, requestId, REASONS, reasonsHtml,
                                                      UNAUTHORIZED, unauthorizedHtml, DEBUG, debugHtml );
                  writeHtml( html, response );
               }
            }
            else
               response.setContentLength( 0 );
         }
         // flush
         flusher.flushBuffer( response );
      }
      catch ( IOException e )
      {
         flusher.handleIOException( response, e );
      }
      return true;
   }

   /**
    * Escapes each reason's target and localized text before putting them into reason.html, then
    * concatenates the results; no reasons give "".
    */
   private String reasons( LocalePreference localePreference, Iterable<Reason> reasons ) throws IOException
   {
      Template reasonTemplate = reasonTemplate( localePreference );
      StringBuilder reasonsText = new StringBuilder();
      for ( Reason reason : reasons )
         reasonsText.append( reasonTemplate.encode( "target", escapeHtml( reason.target() ), "reason", escapeHtml( reason.toString( localePreference ) ) ) );
      return reasonsText.toString();
   }

   private Template reasonTemplate( LocalePreference localePreference ) throws IOException
   {
      return template( "reason.html" );
   }

   private final ServletResponseException error;
   private final String trace;
   private static final ServletResponseExceptionMapper ERROR_MAPPER = new ServletResponseExceptionMapper();
}
