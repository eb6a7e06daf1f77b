package oracle.dbtools.http.errors;

/**
 * A 401 response; its page links to the sign-in page.
 */
public class UnauthorizedException extends ServletResponseException
{
   public UnauthorizedException( Reason... reasons )
   {
      super( 401, AUDIT, reasons );
   }

   private static final long serialVersionUID = 1L;
}
