package oracle.dbtools.http.errors;

import javax.servlet.ServletException;

/**
 * Gives the response for a throwable: a ServletResponseException is its own response, also when a
 * ServletException wraps it; anything else is a 500.
 */
class ServletResponseExceptionMapper
{
   ServletResponseException mapError( Throwable t )
   {
      Throwable error = t instanceof ServletException && ( (ServletException) t ).getRootCause() != null ? ( (ServletException) t ).getRootCause() : t;
      return error instanceof ServletResponseException ? (ServletResponseException) error : new InternalServerException( t );
   }
}
