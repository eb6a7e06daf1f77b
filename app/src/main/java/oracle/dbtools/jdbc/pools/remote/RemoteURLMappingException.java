/*
 * Carries a failed, non-200 response from the remote host-mapping service together with the host
 * being looked up. The status code drives three things: the message built at construction, the
 * coarse loader error category reported to tenant-mapping callers, and whether logging is at
 * warning level (404) or severe. RemoteTenantMappingLoader uses isNotFound to swallow 404s and
 * rethrow the rest.
 */
package oracle.dbtools.jdbc.pools.remote;

import java.net.HttpURLConnection;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.tenant.TenantMapping;
import oracle.dbtools.web.client.WebRequestException;
import oracle.dbtools.web.client.WebResponse;

public class RemoteURLMappingException extends WebRequestException implements TenantMapping.Loader.ExceptionTrait {

    
    /**
     * Used only in the 404 log message; the response itself is held by the superclass.
     */
    private final String host;
            
    private static final long serialVersionUID = 1006916856971208051L;

    protected RemoteURLMappingException(String host, WebResponse response) {
        // The message is computed from the status before the superclass stores the response.
        super(message(host, response), response);
        this.host = host;
    }
    
    /**
     * @return <code>true</code> if the web response associated with this exception
     * has a <code>404</code> status code; return <code>false</code> for any
     * other status code
     */
    public boolean isNotFound() {
        return HttpURLConnection.HTTP_NOT_FOUND == super.response().status();
    }
    
    /**
     * @inheritDoc
     */
    public TenantMapping.LoaderError tenantMappingLoadError() {
        // Example: 503 and 504 both give UNREACHABLE, while 404 and 400 have no case and fall
        // through to UNEXPECTED.
        switch (response().status()) {
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                return TenantMapping.LoaderError.UNAUTHORIZED;

            case HttpURLConnection.HTTP_INTERNAL_ERROR:
            case HttpURLConnection.HTTP_UNAVAILABLE:
                return TenantMapping.LoaderError.UNREACHABLE;

                
            case HttpURLConnection.HTTP_BAD_GATEWAY:
            case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                return TenantMapping.LoaderError.UNREACHABLE;


            default:
                return TenantMapping.LoaderError.UNEXPECTED;
        }
    }
    
    /**
     * A 404 logs the host and the exception as warnings. Any other status logs the response's
     * string form and the exception as severe.
     */
    void log(Log log) {
        switch (super.response().status()) {
            case HttpURLConnection.HTTP_NOT_FOUND:
                log.warning("An attempt was made to map a host name that was not found: " + host);
                log.warning(this);
                break;

            default:
                String webResponse = response().toString();
                log.severe(webResponse);
                log.severe(this);
                break;
        }
    }
    
    /**
     * Each message starts with the status code. For example, a 502 gives Status Code: 502 followed
     * by the load balancer text, and a status with no case, such as 403, gets the generic
     * unexpected-code text.
     */
    private static final String message(String host, WebResponse response) {
        switch (response.status()) {
        case HttpURLConnection.HTTP_NOT_FOUND:
            return "Status Code: " + response.status() + " Could not find any remote configuration for the host named: " + host + ".Check if this host name has been provisioned";
        case HttpURLConnection.HTTP_UNAUTHORIZED:
            return "Status Code: " + response.status() + " The remote configuration server rejected this mapping request due to incorrect or expired credentials. Check the correct credentials are present in the configuration wallet";
        case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
        case HttpURLConnection.HTTP_BAD_GATEWAY:
            return "Status Code: " + response.status() + " A load balancer/proxy sitting in front of the remote configuration server was not able to communicate with the remote configuration server. Check the status of the load balancer and the remote configuration server";
        case HttpURLConnection.HTTP_BAD_REQUEST:
            return "Status Code: " + response.status() + " The remote configuration server rejected this mapping request, indicating it was malformed";
        case HttpURLConnection.HTTP_INTERNAL_ERROR:
            return "Status Code: " + response.status() + " The remote configuration server failed to process this mapping request due an internal server error. Check status of the remote configuration server";
        case HttpURLConnection.HTTP_UNAVAILABLE:
            return "Status Code: " + response.status() + " The remote configuration server was temporarily unavailable. Check status of the remote configuration server";

        default :
            return "Status Code: " + response.status() + " The remote configuration server responded with an unexpected HTTP status code";
        }
    }

}
