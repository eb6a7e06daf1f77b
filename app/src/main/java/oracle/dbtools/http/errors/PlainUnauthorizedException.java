package oracle.dbtools.http.errors;

/**
 * A 401 response whose page offers no sign-in link.
 */
public class PlainUnauthorizedException extends UnauthorizedException
{
   public PlainUnauthorizedException( Reason... reasons )
   {
      super( reasons );
   }

   private static final long serialVersionUID = 1L;
}
