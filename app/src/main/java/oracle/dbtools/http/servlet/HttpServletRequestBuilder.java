package oracle.dbtools.http.servlet;

import java.io.InputStream;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.HttpHeader;

/**
 * A builder for {@link ImmutableHttpServletRequest}.
 *
 */
public interface HttpServletRequestBuilder {
	/**
	 * Sets a named attribute in the new request.
	 *
	 * @param name
	 *            the attribute name
	 * @param value
	 *            the attribute value
	 * @return the builder
	 */
	HttpServletRequestBuilder addAttribute(String name, Object value);

	/**
	 * Adds a cookie to the request
	 *
	 * @param name
	 *            the name of the cookie to add
	 * @param value
	 *            the value of the cookie to add
	 * @return the builder
	 */
	HttpServletRequestBuilder addCookie(String name, String value);

	/**
	 * Add cookies to the request
	 *
	 * @param cookies
	 *            the name/value pairs that identified the cookies to add
	 * @return the builder
	 */
	default HttpServletRequestBuilder addCookies(final Map<String, String> cookies) {
		// Each entry goes through addCookie, so implementations need only that method.
		for (final Map.Entry<String, String> entry : cookies.entrySet())
			addCookie(entry.getKey(), entry.getValue());
		return this;
	}

	/**
	 * Adds the named header value to the request.
	 *
	 * @param headerValuePairs
	 *            the name, value pairs for the headers to add to the request.
	 * @return the builder
	 */
	HttpServletRequestBuilder addHeaders(String... headerValuePairs);

	/**
	 * Adds a parameter value to the new request.
	 *
	 * @param name
	 *            the name of the parameter to add
	 * @param value
	 *            the value of the parameter to add.
	 * @return the builder
	 */
	HttpServletRequestBuilder addParameter(String name, String value);

	/**
	 * Set basic auth credentials in the request
	 *
	 * @param user
	 *            the user name
	 * @param password
	 *            the password
	 * @return the builder
	 */
	default HttpServletRequestBuilder basicAuth(final String user, final String password) {
		// user, ':' and password
		final int capacity = user.length() + password.length() + 1;
		final StringBuilder credentials = new StringBuilder(capacity);
		credentials.append(user);
		credentials.append(':');
		credentials.append(password);
		// For user "bob" and password "pw" the credentials are "bob:pw", encoded as "Ym9iOnB3".
		final byte[] bytes = Text.getBytes(credentials.toString());
		final String encoded = Base64.byteArrayToBase64(bytes);
		final StringBuilder auth = new StringBuilder();
		auth.append("Basic ");
		auth.append(encoded);
		// Gives e.g. "Authorization: Basic Ym9iOnB3".
		return addHeaders(HttpHeader.AUTHORIZATION.text(), auth.toString());
	}

	/**
	 * Sets the body to the declared stream. Removes any Content-Length headers
	 * because the actual length of the new stream in this request is not known.
	 *
	 * @param body
	 *            the input stream that provides the requests's body
	 * @return the builder
	 */
	HttpServletRequestBuilder body(InputStream body);

	/**
	 * Builds a request reflecting all modifications made to the builder. The
	 * builder can be used further to construct more requests.
	 *
	 * @return a new {@link ImmutableHttpServletRequest}
	 */
	ImmutableHttpServletRequest build();

	/**
	 * Sets the Content-Type header in the new request to the value declared.
	 *
	 * @param type
	 *            a mime type
	 * @return the builder
	 */
	HttpServletRequestBuilder contentType(String type);

	/**
	 * Sets the context path in the new request.
	 *
	 * @param contextPath
	 *            the context path to be set in the request
	 * @return the builder
	 */
	HttpServletRequestBuilder contextPath(String contextPath);

	/**
	 * Sets the server host name in the new request
	 *
	 * @param host
	 *            valid host name
	 * @return the builder
	 */
	HttpServletRequestBuilder host(String host);

	/**
	 * Sets the request method in the new request.
	 *
	 * @param method
	 *            the HTTP method (not null)
	 * @return the builder
	 */
	HttpServletRequestBuilder method(String method);

	/**
	 * Sets path component of the new request. The path component is everything
	 * in the request url <em>excluding</em> the query string.
	 *
	 * @param rawPath
	 *            non-percent-encoded path
	 *
	 * @return the builder
	 * @see #pathInfo(String)
	 */
	HttpServletRequestBuilder path(String rawPath);

	/**
	 * Sets the path info of the path component of the new request.
	 *
	 * @param pathInfo
	 *            The path info for the path component of the request.
	 * @return the builder
	 * @see #path(String)
	 */
	HttpServletRequestBuilder pathInfo(String pathInfo);

	/**
	 * Sets the server port in the new request.
	 *
	 * @param port
	 *            the server port
	 * @return the builder
	 */
	HttpServletRequestBuilder port(int port);

	/**
	 * Sets the principal associated with the request returned by
	 * {@link HttpServletRequest#getUserPrincipal()}.
	 *
	 * @param principal
	 *            the user principal in the new request
	 * @return the builder
	 */
	HttpServletRequestBuilder principal(RoleBasedPrincipal principal);

	/**
	 * Sets the user principal name and roles in the new request. The user name
	 * is accessible from {@link HttpServletRequest#getUserPrincipal()}. Roles
	 * are checked by {@link HttpServletRequest#isUserInRole(String)}.
	 *
	 * @param user
	 *            a user name
	 * @param roles
	 *            the user's roles
	 * @return the builder
	 */
	HttpServletRequestBuilder principal(String user, String... roles);

	/**
	 * Removes a named attribute from this request.
	 *
	 * @param name
	 *            The name of the attribute to remove
	 * @return the builder
	 */
	HttpServletRequestBuilder removeAttribute(String name);

	/**
	 * Removes a input stream request body from this request.
	 *
	 * @return the builder
	 */
	HttpServletRequestBuilder removeBody();

	/**
	 * Removes one or more headers from the request. All values of multiple
	 * value headers are removed.
	 *
	 * @param name
	 *            a header name
	 * @param additionalHeaders
	 *            additional headers, if any, such as {@code Accepts},
	 *            {@code Content-Type} ,etc.
	 * @return the builder
	 */
	HttpServletRequestBuilder removeHeaders(CharSequence name,
			CharSequence... additionalHeaders);

	/**
	 * Removes the named parameter from the request URI.
	 *
	 * @param name
	 *            the parameter name
	 * @return the builder
	 */
	HttpServletRequestBuilder removeParameter(String name);

	/**
	 * Removes the user principal from this request. A null user principal is
	 * returned by {@link HttpServletRequest#getUserPrincipal()} and no user
	 * roles are granted.
	 * 
	 * @return the builder
	 */
	HttpServletRequestBuilder removePrincipal();

	/**
	 * Sets the scheme component of the new request's request URL, usually
	 * {@code http} or {@code https}.
	 *
	 * @param scheme
	 *            the URL scheme
	 * @return the builder
	 */
	HttpServletRequestBuilder scheme(String scheme);

	/**
	 * Sets the {@link javax.servlet.ServletConfig servlet config} servicing
	 * this request.
	 *
	 * @param servletConfig
	 *            a servlet config (fine to provide a synthetic one)
	 * @return the builder
	 */
	HttpServletRequestBuilder servletConfig(ServletConfig servletConfig);

	/**
	 * Sets a named parameter in the new request, replacing any other values of
	 * the parameter.
	 *
	 * @param name
	 *            the parameter name
	 * @param value
	 *            the parameter value
	 * @return the builder
	 */
	HttpServletRequestBuilder setParameter(String name, String value);

	/**
	 * Returns a new builder seeded with the state of an existing request.
	 */
	public static HttpServletRequestBuilder builder(final HttpServletRequest existing) {
		// An already wrapped request is reused rather than wrapped again.
		return HttpRequestComponents.from(existing).modify();
	}
}
