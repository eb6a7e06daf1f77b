/*
 * Signals an HTTP 400 response carrying zero or more reasons. The constructors without a level use
 * TRACE (Level.FINE) and delegate to the two that pass status 400 to ServletResponseException.
 */
package oracle.dbtools.http.errors;

import java.util.logging.Level;

public class BadRequestException extends ServletResponseException
{
   private static final long serialVersionUID = 8459677678010300892L;
  
   public BadRequestException( Level logLevel, Reason... reasons )
   {
      super( 400, logLevel, reasons );
   }

   public BadRequestException( Level logLevel, @SuppressWarnings( "deprecation" ) Throwable cause, Reason... reasons )
   {
      super( 400, logLevel, cause, reasons );
   }

   public BadRequestException( Reason... reasons )
   {
      // Delegating keeps the 400 status in the two level-taking constructors only.
      this( TRACE, reasons );
   }

   public BadRequestException( @SuppressWarnings( "deprecation" ) Throwable cause, Reason... reasons )
   {
      this( TRACE, cause, reasons );
   }
}
