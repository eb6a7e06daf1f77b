package oracle.dbtools.plugin.api.servlet;

import javax.servlet.http.HttpServlet;

/**
 * Base of the servlets that plugins provide; the Dispatcher routes requests to them by their
 * path templates.
 */
public abstract class HttpServletBase extends HttpServlet {
    private static final long serialVersionUID = 1L;
}
