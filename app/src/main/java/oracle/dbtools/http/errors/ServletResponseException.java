/*
 * Base runtime exception for failures that map to an HTTP status. It carries the status, a log
 * level and reasons. ErrorPageRenderer calls service to set the status and an Error-Reason header
 * built from the reasons. Because service returns false, the renderer then writes the body itself.
 * The static levels are shared defaults that subclass constructors pass in.
 */
package oracle.dbtools.http.errors;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.errors.LogLevelTrait;
import oracle.dbtools.common.headers.HttpHeaderValue;
import oracle.dbtools.common.http.StatusLine;
import oracle.dbtools.common.locale.LocalePreference;
import oracle.dbtools.common.locale.LocalePreferences;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.CustomHttpHeader;
import oracle.dbtools.http.servlet.HasServletResponse;

public class ServletResponseException extends RuntimeException implements HasServletResponse, HasReasons, LogLevelTrait, StatusLine
{
   public ServletResponseException( int statusCode, Level logLevel, Reason... reasons )
   {
      // Has no cause; the varargs array is wrapped as an Iterable.
      this( statusCode, logLevel, null, Iterables.iterable( reasons ) );
   }

   public ServletResponseException( int statusCode, Level logLevel, @SuppressWarnings( "deprecation" ) Throwable cause, Iterable<Reason> reasons )
   {
      super( cause );
      this.statusCode = statusCode;
      this.logLevel = logLevel;
      this.reasons = reasons;
   }

   public ServletResponseException( int statusCode, Level logLevel, @SuppressWarnings( "deprecation" ) Throwable cause, Reason... reasons )
   {
      this( statusCode, logLevel, cause, Iterables.iterable( reasons ) );
   }

   public Level logLevel()
   {
      return logLevel;
   }
   
   @Override
   public Iterable<Reason> reasons()
   {
      return reasons;
   }

   @Override
   public boolean service( ServletRequest request, ServletResponse response ) throws ServletException, IOException
   {
      HttpServletRequest req = (HttpServletRequest) request;
      HttpServletResponse resp = (HttpServletResponse) response;
      LocalePreference localePreference = LocalePreferences.INSTANCE.preference( req );
      // Each reason with a non-empty target becomes one header value with error set to the target,
      // plus error_description when its localized text is non-empty. Reasons with an empty target
      // are skipped. For example, targets a and b give one header holding both values separated by
      // a comma.
      Iterator<Reason> reasons = reasons().iterator();
      if ( reasons.hasNext() )
      {
         List<HttpHeaderValue> allErrors = new ArrayList<>();
         while ( reasons.hasNext() )
         {
            HttpHeaderValue.Builder errors = HttpHeaderValue.builder();
            Reason reason = reasons.next();
            String error = reason.target();
            if ( ! NullOrEmpty.nullOrEmpty( error ) )
            {
               errors.parameter( "error", error );
               // Newlines are turned into spaces because a header value cannot span lines. \r\n is
               // replaced first, so it becomes one space rather than two.
               String description = normalizeNewlines( reason.toString( localePreference ) );
               if ( ! NullOrEmpty.nullOrEmpty( description ) )
                  errors.extendedParameter( "error_description", description );
               allErrors.add( errors.build() );
            }
         }
         resp.addHeader( CustomHttpHeader.ERROR_REASON.text(), Iterables.join( allErrors, ", " ) );
      }
      resp.setStatus( statusCode );
      // Returning false tells the caller that no body was written.
      return false;
   }

   public int statusCode()
   {
      return statusCode;
   }
   
   @Override
   public String toString()
   {
      StringBuilder builder = new StringBuilder();
      builder.append( getClass().getSimpleName() );
      builder.append( " [statusCode=" );
      builder.append( statusCode );
      builder.append( ", logLevel=" );
      builder.append( logLevel );
      builder.append( ", reasons=" );
      builder.append( reasons );
      builder.append( "]" );
      return builder.toString();
   }

   private String normalizeNewlines( String value )
   {
      return value.replace( "\r\n", " " ).replace( '\n', ' ' );
   }

   private final Level logLevel;
   private final Iterable<Reason> reasons;
   private final int statusCode;

   /**
    * AUDIT is the default for ForbiddenException and TRACE the default for BadRequestException and
    * ServiceUnavailableException; REDIRECT and USER_ERROR are both FINER.
    */
   public static final Level AUDIT = Level.INFO;
   public static final Level REDIRECT = Level.FINER;
   public static final Level SERVER_ERROR = Level.SEVERE;
   public static final Level TRACE = Level.FINE;
   public static final Level USER_ERROR = Level.FINER;

   private static final long serialVersionUID = 8617391782908921485L;
}
