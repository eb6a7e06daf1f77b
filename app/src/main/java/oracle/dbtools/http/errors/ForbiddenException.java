/*
 * Signals HTTP 403 with reasons. Constructors without a level default to AUDIT (Level.INFO), a
 * more visible level than the TRACE default of BadRequestException.
 */
package oracle.dbtools.http.errors;

import java.util.logging.Level;

public class ForbiddenException extends ServletResponseException
{
   public ForbiddenException( Reason... reasons )
   {
      this( AUDIT, reasons );
   }

   public ForbiddenException( @SuppressWarnings( "deprecation" ) Throwable cause, Reason... reasons )
   {
      this( AUDIT, cause, reasons );
   }

   public ForbiddenException( Level logLevel, Reason... reasons )
   {
      super( 403, logLevel, reasons );
   }

   public ForbiddenException( Level logLevel, @SuppressWarnings( "deprecation" ) Throwable cause, Reason... reasons )
   {
      super( 403, logLevel, cause, reasons );
   }

   private static final long serialVersionUID = 4090861851979509802L;
}
