/*
 * A 304 that writes the base response when serviced and then adds an ETag header carrying the tag
 * given at construction.
 */
package oracle.dbtools.http.errors;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.servlet.EntityTag;

/**
 * A 304 response carrying the current entity tag.
 */
public class NotModifiedException extends ServletResponseException
{
   public NotModifiedException( EntityTag tag )
   {
      super( 304, TRACE );
      // The tag is turned into text once, here, so the header carries exactly what
      // EntityTag.toString gave. For a tag from EntityTagBuilder, that is the quoted form with any
      // W/ prefix.
      this.tag = tag.toString();
   }

   @Override
   public boolean service( ServletRequest request, ServletResponse response ) throws ServletException, IOException
   {
      // The base response goes first, and its result is passed on after ETag is set.
      boolean written = super.service( request, response );
      ( (HttpServletResponse) response ).setHeader( "ETag", tag );
      return written;
   }

   private final String tag;
   private static final long serialVersionUID = 1L;
}
