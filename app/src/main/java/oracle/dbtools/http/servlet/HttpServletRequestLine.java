package oracle.dbtools.http.servlet;

import javax.servlet.http.HttpServletRequest;

/**
 * A request whose method, URI and headers are its own, apart from the container's.
 */
public interface HttpServletRequestLine extends HttpServletRequest {
}
