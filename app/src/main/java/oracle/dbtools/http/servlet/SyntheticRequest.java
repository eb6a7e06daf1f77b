/*
 * Builds a request from a method, a base URI, a path and header name/value pairs over a bare
 * Synthetic proxy. The URI parts come from UriRequest, the attributes start with that UriRequest,
 * and the body is parsed as a form when its Content-Type header says so. The servlet config may be
 * null.
 */
package oracle.dbtools.http.servlet;

import java.io.InputStream;
import java.net.URI;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.entities.Entities;
import oracle.dbtools.http.entities.EntityHeaders;

/**
 * A request made by the program itself rather than received from a client.
 */
class SyntheticRequest extends HttpRequestComponents {
	SyntheticRequest(String method, URI base, String path, InputStream body, String... headerPairs) {
		this(null, method, base, path, body, headerPairs);
	}

	SyntheticRequest(ServletConfig servletConfig, String method, URI base, String path, InputStream body,
			String... headerPairs) {
		this(Synthetic.instance(HttpServletRequest.class), servletConfig, method, UriRequest.uriRequest(base, path),
				Entities.headers(headerPairs), body);
	}

	private SyntheticRequest(HttpServletRequest bare, ServletConfig servletConfig, String method, UriRequest uri,
			EntityHeaders headers, InputStream body) {
		// The bare proxy answers getCookies with null, so the cookies start empty. The body is
		// wrapped so that a plain InputStream can act as the servlet input stream.
		super(bare, method, HttpServletRequestPrincipal.principals(bare), null, true, uri, RequestAttributes.from(bare, uri),
				headers, FormBody.formBody(method, headers.get(HttpHeader.CONTENT_TYPE), ServletInStream.servletStream(body)),
				HttpRequestCookies.from(bare), servletConfig);
	}
}
