package oracle.dbtools.http.errors;

/**
 * A 412 response: the If-Match tag is not the current one.
 */
public class PreConditionFailedException extends ServletResponseException
{
   public PreConditionFailedException()
   {
      super( 412, USER_ERROR );
   }

   private static final long serialVersionUID = 1L;
}
