package oracle.dbtools.http.errors;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.ecid.ECID;

/**
 * What identifies a request in the log: its ECID, and its method and target as its text.
 */
public final class RequestTracingContext
{
   private RequestTracingContext( ECID ecid, String request )
   {
      this.ecid = ecid;
      this.request = request;
   }

   public static RequestTracingContext from( HttpServletRequest request, ECID ecid )
   {
      return new RequestTracingContext( ecid, request.getMethod() + " " + request.getRequestURI() );
   }

   public ECID ecid()
   {
      return ecid;
   }

   @Override
   public String toString()
   {
      return request;
   }

   private final ECID ecid;
   private final String request;
}
