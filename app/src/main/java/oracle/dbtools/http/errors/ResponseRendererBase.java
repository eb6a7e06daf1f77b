/*
 * Shared helpers for renderers that build HTML status and error pages. Each instance holds the
 * request's timestamp and ECID, a tracing switch and an ExternalErrorPages lookup, and loads
 * built-in templates from resources next to the runtime class. Subclasses fill errorTemplate with
 * fragments from unauthorized, debug and their own helpers, then emit the page with writeHtml. The
 * fragment helpers return "" when their case does not apply, so callers can pass the result to the
 * template unconditionally.
 */
package oracle.dbtools.http.errors;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.locale.LocalePreference;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Template;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.Throwables;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.http.servlet.HasServletResponse;
import oracle.dbtools.http.servlet.ServletResponseState;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.logging.Log;

abstract class ResponseRendererBase implements HasServletResponse
{
   protected ResponseRendererBase( Log log, boolean printDebugToScreen, String errorFolderPath, Instant timestamp, ECID ecid )
   {
      // Converts the flag into a TracingStatus and the path into a folder, which is null if the
      // path is empty or cannot be resolved.
      this( log, tracingStatus( printDebugToScreen ), externalErrorFolder( log, errorFolderPath ), timestamp, ecid );
   }

   protected ResponseRendererBase( Log log, TracingStatus tracing, File externalErrorsFolder, Instant timestamp, ECID ecid )
   {
      this.log = log;
      this.tracing = tracing;
      // The folder may be null here when no external path was configured or it failed to resolve.
      this.externalErrorPages = new ExternalErrorPages( log, externalErrorsFolder );
      this.timestamp = timestamp;
      this.ecid = ecid;
   }

   protected String escapeHtml( String text )
   {
      return Text.escapeHtml( text );
   }

   /**
    * Returns a fragment only when tracing is ENABLED. Both the log and the stack trace are
    * HTML-escaped, and a null error gives an empty stack trace.
    */
   protected String debug( LocalePreference localePreference, String traceLog, Throwable error ) throws IOException
   {
      if ( TracingStatus.ENABLED == tracing )
      {
         Template debugTemplate = debugTemplate( localePreference );
         String stackTrace = error == null ? "" : escapeHtml( Throwables.stackTrace( error ) );
         return debugTemplate.encode( LOG, escapeHtml( traceLog ), STACK_TRACE, stackTrace );
      }
      else
         return "";
   }

   /**
    * A page from the external folder for this status and locale takes precedence; the bundled
    * error.html is the fallback.
    */
   protected Template errorTemplate( int status, LocalePreference localePreference ) throws IOException
   {
      Template template = externalErrorPages.template( status, localePreference );
      if ( template == null )
         template = template( "error.html" );
      return template;
   }

   protected boolean supportsSignIn( ServletResponseException error )
   {
      // Only PlainUnauthorizedException suppresses the sign-in block that unauthorized would
      // otherwise add to a 401 page.
      return ! ( error instanceof PlainUnauthorizedException );
   }

   /**
    * The path is resolved relative to the package of getClass(), and the resource is read again on
    * every call.
    */
   protected Template template( String path ) throws IOException
   {
      InputStream in = null;
      try
      {
         in = getClass().getResourceAsStream( path );
         String text = StreamCopy.string( in );
         return new Template( text );
      }
      finally
      {
         // Runs even when reading or parsing fails, so the stream is closed on every path.
         Closeables.close( in );
      }
   }

   /**
    * Only a 401 with sign-in supported gets a fragment. The link is the resolved ^/sign-in/
    * location plus r set to the URL-encoded path without its leading slash, followed by the
    * encoded "?query". For example, path /hr/emp with query id=7 gives r as the encoding of
    * hr/emp?id=7. Encoding the "?" keeps the original query inside r.
    */
   protected String unauthorized( LocalePreference localePreference, UriRequest uri, int status, boolean supportsSignIn ) throws IOException
   {
      if ( ( 401 == status ) && ( supportsSignIn ) )
      {
         Template unauthorized = template( "unauthorized.html" );
         StringBuilder redirect = new StringBuilder();
         redirect.append( uri.resolveLocation( "^/sign-in/" ) );
         redirect.append( "?r=" );
         String path = uri.getPathInfo();
         if ( path.startsWith( "/" ) )
            path = path.substring( 1 );
         redirect.append( URLEncoding.encode( path ) );
         String queryString = uri.getQueryString();
         if ( queryString != null )
         {
            redirect.append( URLEncoding.encode( "?" ) );
            redirect.append( URLEncoding.encode( queryString ) );
         }
         return unauthorized.encode( "redirect", redirect.toString() );
      }
      else
         return "";
   }

   /**
    * When a ServletResponseState carries the internal context-path header, the URI is rebuilt with
    * that context path, so generated links such as the sign-in redirect use it.
    */
   protected UriRequest uriRequest( ServletRequest req, ServletResponse resp )
   {
      HttpServletRequest request = (HttpServletRequest) req;
      HttpServletResponse response = (HttpServletResponse) resp;
      UriRequest uri = UriRequest.uriRequest( request );
      if ( response instanceof ServletResponseState )
      {
         String contextPath = InternalHeaders.CONTEXT_PATH.get( response );
         if ( contextPath != null )
            return uri.modify().contextPath( contextPath ).build();
      }
      return uri;
   }

   /**
    * The bytes are computed once, so Content-Length matches exactly what is written.
    */
   protected void writeHtml( String html, HttpServletResponse response ) throws IOException
   {
      byte[] bytes = Text.getBytes( html );
      response.setContentType( HTML.mediaType() );
      response.setContentLength( bytes.length );
      response.getOutputStream().write( bytes );
   }

   private Template debugTemplate( LocalePreference localePreference ) throws IOException
   {
      return template( "debug.html" );
   }

   /**
    * An empty or null path gives a null folder. A failure to resolve the path is logged as severe
    * and also gives null, rather than failing construction.
    */
   protected static File externalErrorFolder( Log log, String path )
   {
      File folder = null;
      try
      {
         if ( ! NullOrEmpty.nullOrEmpty( path ) )
            folder = Files.file( path );
      }
      catch ( Throwable t )
      {
         log.severe( "Could not configure external path: " + path );
         log.severe( t );
      }
      return folder;
   }

   protected static TracingStatus tracingStatus( boolean printDebugToScreen )
   {
      return printDebugToScreen ? TracingStatus.ENABLED : TracingStatus.DISABLED;
   }

   /**
    * The request is ignored; the value is the ECID given at construction.
    */
   protected String requestId( HttpServletRequest request )
   {
      return ecid.toString();
   }

   /**
    * The request is ignored; the value is the instant given at construction, in Instant.toString
    * form.
    */
   protected String timestamp( HttpServletRequest request )
   {
      return timestamp.toString();
   }

   protected final Log log;
   protected final TracingStatus tracing;
   private final ExternalErrorPages externalErrorPages;
   private final Instant timestamp;
   private final ECID ecid;

   /**
    * The placeholder names must match those used in the error templates.
    */
   protected static final ContentType HTML = ContentType.contentType( "text/html" );
   protected static final String REASONS = "reasons";
   protected static final String STATUS_CODE = "statusCode";
   protected static final String STATUS_MESSAGE = "statusMessage";
   protected static final String UNAUTHORIZED = "unauthorized";
   protected static final String REQUEST_ID = "requestId";
   protected static final String TIME_STAMP = "timeStamp";
   protected static final String DEBUG = "debug";

   /**
    * These names are used only to fill debug.html.
    */
   private static final String LOG = "log";
   private static final String STACK_TRACE = "stackTrace";
}
