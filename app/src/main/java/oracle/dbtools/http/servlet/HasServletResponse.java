package oracle.dbtools.http.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Something that can answer a request.
 */
public interface HasServletResponse {
	/**
	 * @return whether the response body was written
	 */
	boolean service(ServletRequest request, ServletResponse response) throws ServletException, IOException;
}
