/*
 * Wraps a failure as a 500 response, as ServletResponseExceptionMapper does for any throwable that
 * is not already a response.
 */
package oracle.dbtools.http.errors;

/**
 * A 500 response, logged at SERVER_ERROR (SEVERE).
 */
public class InternalServerException extends ServletResponseException
{
   public InternalServerException( Throwable cause, Reason... reasons )
   {
      super( 500, SERVER_ERROR, cause, reasons );
   }

   private static final long serialVersionUID = 1L;
}
