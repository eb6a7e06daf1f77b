package oracle.dbtools.entrypoint;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Takes every request that the container hands to the web application.
 */
public interface WebApplicationRequestDispatcher {
	void service(ServletConfig servletConfig, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException;
}
