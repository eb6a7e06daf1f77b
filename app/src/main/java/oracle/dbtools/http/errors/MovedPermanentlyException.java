/*
 * A redirect that writes the base response when serviced and then adds a Location header with the
 * target given at construction.
 */
package oracle.dbtools.http.errors;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.HttpHeader;

/**
 * A 301 response to the location.
 */
public class MovedPermanentlyException extends ServletResponseException
{
   public MovedPermanentlyException( String location )
   {
      super( 301, REDIRECT );
      this.location = location;
   }

   @Override
   public boolean service( ServletRequest request, ServletResponse response ) throws ServletException, IOException
   {
      // The base response is written first and its result is returned unchanged. Location is then
      // set through a cast to HttpServletResponse, so a response that is not an HTTP one would
      // throw ClassCastException.
      boolean written = super.service( request, response );
      ( (HttpServletResponse) response ).setHeader( HttpHeader.LOCATION.text(), location );
      return written;
   }

   private final String location;
   private static final long serialVersionUID = 1L;
}
