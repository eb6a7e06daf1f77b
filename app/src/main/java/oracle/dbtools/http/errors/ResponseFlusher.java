/*
 * Sends buffered output to the client. flushBuffer lets an IOException through, and a caller hands
 * it to handleIOException, which logs the request's method and URI at FINE instead of treating it
 * as an error.
 */
package oracle.dbtools.http.errors;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * Sends what is buffered; a client that has gone away is only noted.
 */
class ResponseFlusher
{
   ResponseFlusher( Log log, HttpServletRequest request )
   {
      this.log = log;
      this.request = request;
   }

   void flushBuffer( HttpServletResponse response ) throws IOException
   {
      response.flushBuffer();
   }

   void handleIOException( HttpServletResponse response, IOException e )
   {
      log.fine( "Could not send the response to " + request.getMethod() + " " + request.getRequestURI() + ": " + e );
   }

   private final Log log;
   private final HttpServletRequest request;
}
