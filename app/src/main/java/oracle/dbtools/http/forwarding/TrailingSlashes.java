package oracle.dbtools.http.forwarding;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.entrypoint.Dispatcher;
import oracle.dbtools.http.errors.MovedPermanentlyException;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Sends a client that left out a needed trailing slash to the path with it.
 */
@Provides
public class TrailingSlashes {
    /**
     * A request for the bare context path is moved to the context path with a slash.
     */
    public void checkTrailingSlashOnContextPath(HttpServletRequest request) {
        if (request.getPathInfo() == null || request.getPathInfo().isEmpty()) {
            throw new MovedPermanentlyException(withSlash(request));
        }
    }

    /**
     * The location with a trailing slash when the request was not found and the path with a slash
     * would be dispatched, else null.
     */
    public String checkForMissingTrailingSlash(HttpServletRequest request, FilterChain chain, int status) {
        String path = request.getPathInfo();
        if (status != 404 || path == null || path.endsWith("/")) {
            return null;
        }
        Dispatcher dispatcher = ServletRequests.getInstance().services(request).acquire(Dispatcher.class);
        return dispatcher.dispatches(request, path + "/") ? withSlash(request) : null;
    }

    private static String withSlash(HttpServletRequest request) {
        UriRequest uri = UriRequest.uriRequest(request);
        return uri.getRequestURL() + "/" + (uri.getQueryString() == null ? "" : "?" + uri.getQueryString());
    }
}
