package oracle.dbtools.http.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Reports everything after the context path as the path info and an empty servlet path, however
 * the container mapped the request.
 */
public class NormalizedHttpServletRequest extends HttpServletRequestWrapper {
	public NormalizedHttpServletRequest(HttpServletRequest request) {
		super(request);
	}

	@Override
	public String getPathInfo() {
		return UriRequest.uriRequest(this).getPathInfo();
	}

	@Override
	public String getServletPath() {
		return "";
	}
}
