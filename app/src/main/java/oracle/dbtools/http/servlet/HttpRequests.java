package oracle.dbtools.http.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.inject.Inject;
import javax.inject.Singleton;

import javax.servlet.ServletConfig;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Stateless helpers reached through getInstance().
 */
@Provides
@Singleton
public class HttpRequests {
	private final HttpResponses responses;

	@Inject
	private HttpRequests(final HttpResponses responses) {
		this.responses = responses;
	}

	public HttpServletRequest addTrailingSlash(final HttpServletRequest request) {
		// The whole path after the context path, as modify() holds it; never null.
		final String pathInfo = UriRequest.uriRequest(request).getPathInfo();
		// A path info that already ends in "/" leaves the request unchanged.
		if (pathInfo.endsWith("/"))
			return request;
		return modify(request).pathInfo(pathInfo + "/").build();
	}

	public ImmutableHttpServletRequest get(final URI base, final String path,
			final String... headerPairs) {
		return request("GET", base, path, StreamCopy.emptyStream(), headerPairs);
	}

	public boolean isRead(final HttpServletRequest request) {
		final String method = request.getMethod();
		// ETAG counts as a read alongside the methods HttpMethod treats as reads.
		return HttpMethod.isRead(method) || "ETAG".equalsIgnoreCase(method);
	}

	/**
	 * Returns a builder that creates modified duplicates of an existing
	 * request. The existing request is not modified.
	 * 
	 * @param request
	 *            an existing http request
	 * @return a builder seeded with the state of the existing request
	 */
	public HttpServletRequestBuilder modify(final HttpServletRequest request) {
		return HttpRequestComponents.from(request).modify();
	}

	public HttpServletRequestBuilder modify(final ServletRequest request) {
		// Throws ClassCastException for a request that is not an HTTP request.
		return modify((HttpServletRequest) request);
	}

	public HttpServletRequest request(final ServletConfig servletConfig,
			final String method, final URI base, final String path,
			final InputStream body, final String... headerPairs) {
		// This overload attaches a servlet config; the one without it returns the immutable type.
		return new SyntheticRequest(servletConfig,
				method, base, path, body, headerPairs);
	}

	public ServletConfig servletConfig(final String contextPath,
			final String... initParameters) {
		return new SyntheticServletConfig(contextPath, initParameters);
	}

	public ImmutableHttpServletRequest request(final String method,
			final URI base, final String path, final InputStream body,
			final String... headerPairs) {
		return new SyntheticRequest(
				method, base, path, body, headerPairs);
	}

	/**
	 * Builds a new synthetic request.
	 * 
	 * @param method
	 *            the request method (HTTP method)
	 * @param base
	 *            the request base (the base URL).
	 * @param path
	 *            the path of the resource that responds to the request, combined
	 *            with the base to create a complete request URI.
	 * @param body
	 *            the request body text
	 * @param headerPairs
	 *            the header name, value pairs of the request
	 * @return a synthetic, HTTP servlet request that provides all data required
	 *         by a servlet to function
	 */
	public HttpServletRequest request(final String method, final URI base,
			final String path, final String body, final String... headerPairs) {
		try {
			return request(method, base, path,
					StreamCopy.toInputStream(body), headerPairs);
		} catch (final IOException e) {
			// The IOException is rethrown unchecked, so callers need no throws clause.
			throw UnrecoverableException.unrecoverable(e);
		}
	}

	public SyntheticHttpResponse response(final HttpServletRequest request) {
		return responses.response(request);
	}

	public static HttpRequests getInstance() {
		return INSTANCE;
	}

	private static final HttpRequests INSTANCE = new HttpRequests(
	        HttpResponses.getInstance());
}
