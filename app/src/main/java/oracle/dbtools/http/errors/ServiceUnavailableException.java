/*
 * Signals HTTP 503 with reasons; constructors without a level use TRACE. The Iterable overload
 * accepts reasons already collected, for example from Reason.reasons(target, cause).
 */
package oracle.dbtools.http.errors;

import java.util.logging.Level;

public class ServiceUnavailableException extends ServletResponseException
{
   public ServiceUnavailableException( Level logLevel, Reason... reasons )
   {
      super( 503, logLevel, reasons );
   }

   public ServiceUnavailableException( Level logLevel, Throwable cause, Iterable<Reason> reasons )
   {
      super( 503, logLevel, cause, reasons );
   }

   public ServiceUnavailableException( Level logLevel, Throwable cause, Reason... reasons )
   {
      super( 503, logLevel, cause, reasons );
   }

   public ServiceUnavailableException( Reason... reasons )
   {
      this( TRACE, reasons );
   }

   public ServiceUnavailableException( Throwable cause, Reason... reasons )
   {
      this( TRACE, cause, reasons );
   }

   private static final long serialVersionUID = 6724368372941958839L;
}
