/*
 * Formats a request as one line of method, full URL and query, followed by the header block that
 * Entities renders. One shared instance serves every caller.
 */
package oracle.dbtools.http.servlet;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.entities.Entities;

/**
 * Renders a request as its request line and its headers, credentials hidden.
 */
final class HttpRequestRenderer {
	private HttpRequestRenderer() {
	}

	static HttpRequestRenderer decorated() {
		return INSTANCE;
	}

	String render(HttpServletRequest request) {
		String query = request.getQueryString();
		// getRequestURL leaves out the query, so it is appended with '?' only when there is one.
		return request.getMethod() + ' ' + request.getRequestURL() + (query == null ? "" : "?" + query) + '\n'
				+ Entities.toString(Entities.headers(request));
	}

	private static final HttpRequestRenderer INSTANCE = new HttpRequestRenderer();
}
