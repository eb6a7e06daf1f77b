/*
 * Presents a container request through components captured once: method, principal, URI parts,
 * attributes, headers, form body, cookies and servlet config. from() gathers these from a plain
 * request, or returns the request unchanged if it is already one of these wrappers. modify() hands
 * out a Builder seeded with the same components. The Builder's build() makes a new wrapper only
 * when some component differs by reference, and otherwise returns the existing one. Header and
 * attribute lookups fall back to the wrapped container request when the component has no value.
 * Query-string and form-body parameters are merged once, when the wrapper is constructed.
 */
package oracle.dbtools.http.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.security.Principal;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.data.common.Iterators;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.entities.Entities;
import oracle.dbtools.http.entities.EntityHeader;
import oracle.dbtools.http.entities.EntityHeaders;

class HttpRequestComponents extends HttpServletRequestWrapper implements
		ImmutableHttpServletRequest, HasServletConfig, HasFormBody,
		RequestParameters {
	@Override
	public FormBody formBody() {
		return formBody;
	}

	private final RequestAttributes attributes;
	private final HttpRequestCookies cookies;
	private final FormBody formBody;
	private final EntityHeaders headers;
	private final String method;
	/**
	 * Filled once in the constructor. The query-string values go in before the form-body values,
	 * so for a name found in both, the query values come first.
	 */
	private transient ImmutableMultiMap<String, String> parameters;
	private final RoleBasedPrincipal principal;
	/**
	 * Tells apart "no principal given, ask the container" from "principal deliberately removed".
	 * This matters only when principal is null; see getUserPrincipal.
	 */
	private final boolean principalRemoved;
	private final RoleBasedPrincipals principals;
	private final ServletConfig servletConfig;
	private final UriRequest uri;

	HttpRequestComponents(final HttpServletRequest original,
			final String method, final RoleBasedPrincipals principals,
			final RoleBasedPrincipal principal, final boolean principalRemoved,
			final UriRequest uri, final RequestAttributes attributes,
			final EntityHeaders headers, final FormBody formBody,
			final HttpRequestCookies cookies, final ServletConfig servletConfig) {
		super(original);
		this.method = method;
		this.principals = principals;
		this.principal = principal;
		this.principalRemoved = principalRemoved;
		this.uri = uri;
		this.attributes = attributes;
		this.headers = headers;
		this.formBody = formBody;
		this.cookies = cookies;
		this.servletConfig = servletConfig;
		// Parameters come from the URI component and the form body, not from the wrapped request,
		// so parameter edits made through the Builder's URI take effect here.
		ImmutableMultiMap.Builder<String, String> parameters = Immutables.multiMaps().builder();
		parameters.add(uri.getQueryParameters());
		parameters.add(formBody.parameters());
		this.parameters = parameters.build();
	}

	@Override
	public Object getAttribute(final String name) {
		// The attributes component wins. A null from it looks the same as a missing name, so the
		// container's value then shows through.
		Object value = attributes.get(name);
		if (value == null)
			value = super.getAttribute(name);
		return value;
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		// Component names come first, in their own order. Container names are appended after them,
		// and a name present in both appears only once.
		final Set<String> keys = new LinkedHashSet<>(attributes.keySet());
		for (final String name : Iterables.iterable(super.getAttributeNames()))
			keys.add(name);
		return Iterators.enumeration(keys.iterator());
	}

	@Override
	public String getCharacterEncoding() {
		// When this wrapper has no Content-Type header, the container decides the encoding.
		// Otherwise only the charset parameter is used: "text/plain; charset=ISO-8859-1" gives
		// "ISO-8859-1", while "application/json" gives Text.defaultEncoding() rather than null.
		final EntityHeader h = header(CONTENT_TYPE);
		if (h == null)
			return super.getCharacterEncoding();
		String mediaType = h.value();
		ContentType contentType = null;
		String charset = Text.defaultEncoding();
		if (mediaType != null) {
			contentType = ContentType.contentType(mediaType);
			final String charsetParameter = contentType.parameter("charset");
			if (charsetParameter != null) {
				contentType = contentType.removeParameter("charset");
				charset = charsetParameter;
			}
		}
		return charset;
	}

	@Override
	public int getContentLength() {
		// Reads through getHeader, so the header component comes first and then the container. A
		// missing header gives -1, and text that PrimitiveTypes rejects with
		// IllegalArgumentException, such as "abc", also gives -1.
		final String text = getHeader(CONTENT_LENGTH);
		if (text == null)
			return -1;
		try {
			return PrimitiveTypes.valueOf(text, Integer.class);
		} catch (final IllegalArgumentException ex) {
			return -1;
		}
	}

	@Override
	public long getContentLengthLong() {
		final String text = getHeader(CONTENT_LENGTH);
		if (text == null)
			return -1L;
		try {
			return PrimitiveTypes.valueOf(text, Long.class);
		} catch (final IllegalArgumentException ex) {
			return -1L;
		}
	}

	@Override
	public String getContentType() {
		// The charset parameter is stripped before the media type is taken, so "text/html;
		// charset=UTF-8" reports the media type without its charset. Without a header here, the
		// container's value is returned as is.
		final EntityHeader h = header(CONTENT_TYPE);
		if (h == null)
			return super.getContentType();
		String mediaType = h.value();
		ContentType contentType = null;
		if (mediaType != null) {
			contentType = ContentType.contentType(mediaType);
			final String charsetParameter = contentType.parameter("charset");
			if (charsetParameter != null)
				contentType = contentType.removeParameter("charset");
		}
		return contentType.mediaType();
	}

	@Override
	public String getContextPath() {
		return uri.getContextPath();
	}

	@Override
	public Cookie[] getCookies() {
		return cookies.getCookies();
	}

	@Override
	public long getDateHeader(final String name) {
		final EntityHeader h = header(name);
		if (h == null)
			return super.getDateHeader(name);
		return h.dateValue();
	}

	@Override
	public String getHeader(final String name) {
		final EntityHeader h = header(name);
		if (h == null)
			return super.getHeader(name);
		return h.value();
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		// Unlike getHeader and getHeaders, this lists only the header component's names and never
		// adds names from the container.
		return Iterators.enumeration(headers.headerNames().iterator());
	}

	@Override
	public Enumeration<String> getHeaders(final String name) {
		final EntityHeader h = header(name);
		if (h == null)
			return super.getHeaders(name);
		return Iterators.enumeration(h.values().iterator());
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		// The body always comes from the form body component. Once form parameters have been
		// parsed, what is left to read depends on FormBody.
		return formBody.body();
	}

	@Override
	public int getIntHeader(final String name) {
		final EntityHeader h = header(name);
		if (h == null)
			return super.getIntHeader(name);
		return h.intValue();
	}

	@Override
	public String getMethod() {
		return method;
	}

	@Override
	public String getParameter(String name) {
		return parameters.get(name);
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		// Built fresh on each call from the merged multimap. The map and its arrays are new
		// objects, so changes a caller makes to them never reach parameters.
		final Map<String, String[]> parameters = new LinkedHashMap<>();
		final Map<String, Collection<String>> asLists = this.parameters.map();
		for (final Map.Entry<String, Collection<String>> fields : asLists
				.entrySet()) {
			final Collection<String> elements = fields.getValue();
			final String[] items = elements.toArray(new String[elements.size()]);
			parameters.put(fields.getKey(), items);
		}
		return parameters;
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return Iterators.enumeration(parameters.keySet().iterator());
	}

	@Override
	public String[] getParameterValues(final String name) {
		// Returns null for an unknown name, as the servlet contract expects, instead of an empty
		// array.
		final Collection<String> elements = parameters.values(name);
		if (elements == null)
			return null;
		return elements.toArray(new String[elements.size()]);
	}

	@Override
	public String getPathInfo() {
		return uri.getPathInfo();
	}

	@Override
	public String getQueryString() {
		return uri.getQueryString();
	}

	@Override
	public BufferedReader getReader() throws IOException {
		final InputStream stream = getInputStream();
		// Wraps the same stream getInputStream returns, so reading through both splits one body
		// between them. Closing the reader closes that stream.
		return new RequestBodyReader(Text.reader(stream), stream);
	}

	@Override
	public String getRemoteUser() {
		final Principal principal = getUserPrincipal();
		if (principal == null)
			return null;
		return principal.getName();
	}

	@Override
	public String getRequestURI() {
		return uri.getRequestURI();
	}

	@Override
	public StringBuffer getRequestURL() {
		return uri.getRequestURL();
	}

	@Override
	public String getScheme() {
		return uri.getScheme();
	}

	@Override
	public String getServerName() {
		return uri.getServerName();
	}

	@Override
	public int getServerPort() {
		return uri.getServerPort();
	}

	@Override
	public ServletConfig getServletConfig() {
		return servletConfig;
	}

	@Override
	public String getServletPath() {
		// Always the empty string and never null, whatever the container reported for this
		// request.
		return "";
	}

	@Override
	public Principal getUserPrincipal() {
		// There are three cases. A set principal is returned as is. No principal and no removal
		// means the container's principal is used. A removed principal yields null.
		if (principal == null && !principalRemoved) {
			final HttpServletRequest containerRequest = (HttpServletRequest) super
					.getRequest();
			return containerRequest.getUserPrincipal();
		}
		return principal;
	}

	@Override
	public boolean isSecure() {
		return uri.isSecure();
	}

	@Override
	public boolean isUserInRole(final String role) {
		final Principal principal = getUserPrincipal();
		if (principal == null)
			return false;
		// A RoleBasedPrincipal answers from its own roles. Any other principal, normally the
		// container's, leaves the decision to the container.
		if (principal instanceof RoleBasedPrincipal) {
			final RoleBasedPrincipal roleBased = (RoleBasedPrincipal) principal;
			return roleBased.isUserInRole(role);
		}
		return super.isUserInRole(role);
	}

	@Override
	public Builder modify() {
		return new Builder(this);
	}

	@Override
	public ImmutableMultiMap<String, String> parameters() {
		return parameters;
	}

	@Override
	public String toString() {
		return HttpRequestRenderer.decorated().render(this);
	}

	RequestAttributes attributes() {
		return attributes;
	}

	RoleBasedPrincipal principal() {
		return principal;
	}

	RoleBasedPrincipals principals() {
		return principals;
	}

	UriRequest uri() {
		return uri;
	}

	private final URI getURI() {
		final StringBuilder b = new StringBuilder();
		b.append(getRequestURL().toString());
		final String queryString = getQueryString();
		if (queryString != null) {
			b.append('?');
			b.append(queryString);
		}
		return URIs.create(b.toString());
	}

	private EntityHeader header(final CharSequence headerName) {
		return headers.header(headerName);
	}

	private HttpServletRequest original() {
		return (HttpServletRequest) super.getRequest();
	}

	/**
	 * The URI request is built before the attributes because RequestAttributes.from derives them
	 * from it. principalRemoved starts false, so the container's principal stays visible until the
	 * Builder removes it.
	 */
	static HttpRequestComponents from(final HttpServletRequest request) {
		if (request instanceof HttpRequestComponents)
			return (HttpRequestComponents) request;
		final String method = request.getMethod();
		final RoleBasedPrincipals principals = HttpServletRequestPrincipal
				.principals(request);
		final RoleBasedPrincipal principal = HttpServletRequestPrincipal
				.principal(request);
		final UriRequest uri = UriRequest.uriRequest(request);
		final RequestAttributes attributes = RequestAttributes.from(request,
				uri);
		final EntityHeaders headers = Entities.headers(request);
		final FormBody formBody = FormBody.formBody(request);
		final HttpRequestCookies cookies = HttpRequestCookies.from(request);
		final ServletConfig servletConfig = servletConfig(request);
		final boolean principalRemoved = false;
		return new HttpRequestComponents(request, method, principals,
				principal, principalRemoved, uri, attributes, headers,
				formBody, cookies, servletConfig);
	}

	/**
	 * Null unless the incoming request already carries a config through HasServletConfig.
	 */
	private static ServletConfig servletConfig(final HttpServletRequest request) {
		if (request instanceof HasServletConfig)
			return ((HasServletConfig) request).getServletConfig();
		return null;
	}

	private static final String CONTENT_LENGTH = HttpHeader.CONTENT_LENGTH
			.text();

	private static final String CONTENT_TYPE = HttpHeader.CONTENT_TYPE.text();

	/**
	 * Mutable twin of the wrapper. Attributes, cookies, headers and URI use their own component
	 * builders, and the remaining parts are plain fields that can be replaced. existing is kept
	 * for the comparison in build(), for the wrapped request and for the principal factory.
	 */
	static class Builder implements HttpServletRequestBuilder {
		private final RequestAttributes.Builder attributes;
		private final HttpRequestCookies.Builder cookies;
		private final HttpRequestComponents existing;
		private FormBody formBody;
		private final EntityHeaders.Builder headers;
		private String method;
		private RoleBasedPrincipal principal;
		private boolean principalRemoved;
		private ServletConfig servletConfig;
		private final UriRequest.Builder uri;

		/**
		 * Each component builder starts from the existing component's modify(), so unchanged
		 * components can be compared against the originals in build().
		 */
		public Builder(final HttpRequestComponents existing) {
			this.existing = existing;
			attributes = existing.attributes().modify();
			formBody = existing.formBody;
			uri = existing.uri.modify();
			cookies = existing.cookies.modify();
			headers = existing.headers.modify();
			method = existing.method;
			principal = existing.principal;
			principalRemoved = existing.principalRemoved;
			servletConfig = existing.servletConfig;
		}

		@Override
		public Builder addAttribute(final String name, final Object value) {
			attributes.set(name, value);
			return this;
		}

		@Override
		public Builder addCookie(final String name, final String value) {
			cookies.setCookie(name, value);
			return this;
		}

		@Override
		public Builder addHeaders(final String... headerValuePairs) {
			headers.addHeaders(headerValuePairs);
			return this;
		}

		@Override
		public Builder addParameter(final String name, final String value) {
			uri.addParameter(name, value);
			return this;
		}

		@Override
		public Builder body(final InputStream body) {
			// The Content-Type is read from the headers set so far. It must therefore be set with
			// contentType() before body() is called, and the method before that too, or FormBody
			// parses the new stream with the old values.
			removeHeaders(HttpHeader.CONTENT_LENGTH);
			String contentType = null;
			final EntityHeader mediaType = headers.build().header(
					HttpHeader.CONTENT_TYPE);
			if (mediaType != null)
				contentType = mediaType.value();
			formBody = FormBody.formBody(method, contentType,
					ServletInStream.servletStream(body));
			return this;
		}

		@Override
		public HttpRequestComponents build() {
			// Every component is compared by reference, not by equals. A method string equal to
			// the old one but held in a different object counts as a change.
			boolean modified = false;
			final UriRequest uri = this.uri.build();
			modified = modified || uri != existing.uri;
			// The URI is compared before the attributes are built so the new URI can be stored
			// under URI_REQUEST_ATTRIBUTE first. The built attributes then agree with the URI
			// component.
			if (modified)
				attributes.set(UriRequest.URI_REQUEST_ATTRIBUTE, uri);
			final RequestAttributes attributes = this.attributes.build();
			modified = modified || attributes != existing.attributes;
			final FormBody formBody = this.formBody;
			modified = modified || formBody != existing.formBody;
			final EntityHeaders headers = this.headers.build();
			modified = modified || headers != existing.headers;
			final String method = this.method;
			modified = modified || method != existing.method;
			final RoleBasedPrincipal principal = this.principal;
			modified = modified || principal != existing.principal;
			final boolean principalRemoved = this.principalRemoved;
			modified = modified || principalRemoved != existing.principalRemoved;
			final ServletConfig servletConfig = this.servletConfig;
			modified = modified || servletConfig != existing.servletConfig;
			modified = modified || uri != existing.uri;
			final HttpRequestCookies cookies = this.cookies.build();
			modified = modified || cookies != existing.cookies;
			// The new wrapper wraps the original container request, not existing, so repeated
			// modification never stacks wrappers. principals always come from existing because the
			// Builder has no setter for them.
			if (modified)
				return new HttpRequestComponents(existing.original(), method,
						existing.principals, principal, principalRemoved, uri,
						attributes, headers, formBody, cookies, servletConfig);
			return existing;
		}

		@Override
		public Builder contentType(final String type) {
			headers.set(HttpHeader.CONTENT_TYPE, type);
			return this;
		}

		@Override
		public Builder contextPath(final String contextPath) {
			uri.contextPath(contextPath);
			return this;
		}

		@Override
		public Builder host(final String host) {
			uri.host(host);
			return this;
		}

		@Override
		public Builder method(final String method) {
			this.method = method;
			return this;
		}

		@Override
		public Builder path(final String rawPath) {
			uri.path(rawPath);
			return this;
		}

		@Override
		public Builder pathInfo(final String pathInfo) {
			uri.pathInfo(pathInfo);
			return this;
		}

		@Override
		public Builder port(final int port) {
			uri.port(port);
			return this;
		}

		@Override
		public Builder principal(final RoleBasedPrincipal principal) {
			this.principal = principal;
			return this;
		}

		@Override
		public Builder principal(final String user, final String... roles) {
			// Creates the principal through the existing request's principals factory. The result
			// then goes through principal(RoleBasedPrincipal) like any other principal.
			return principal(existing.principals.builder(user).add(roles)
					.build());
		}

		@Override
		public Builder removeAttribute(final String name) {
			attributes.remove(name);
			return this;
		}

		@Override
		public Builder removeBody() {
			return body(IOStreamsProvider.getInstance().emptyStream());
		}

		@Override
		public Builder removeHeaders(final CharSequence name,
				final CharSequence... additionalHeaders) {
			// Removing the Cookie header also clears the cookie component, so getCookies agrees
			// with the headers. The additional names are checked only when the first name is not
			// Cookie.
			if (HttpHeader.COOKIE.matches(name))
				cookies.clear();
			else
				for (final CharSequence header : additionalHeaders)
					if (HttpHeader.COOKIE.matches(header))
						cookies.clear();
			headers.remove(name, additionalHeaders);
			return this;
		}

		@Override
		public Builder removeParameter(final String name) {
			uri.removeParameter(name);
			return this;
		}

		@Override
		public Builder removePrincipal() {
			// Setting the flag as well as nulling the field keeps getUserPrincipal from falling
			// back to the container's principal.
			principal = null;
			principalRemoved = true;
			return this;
		}

		@Override
		public Builder scheme(final String scheme) {
			uri.scheme(scheme);
			return this;
		}

		@Override
		public Builder servletConfig(final ServletConfig servletConfig) {
			this.servletConfig = servletConfig;
			return this;
		}

		@Override
		public Builder setParameter(final String name, final String value) {
			uri.setParameter(name, value);
			return this;
		}
	}

	/**
	 * close() closes the request input stream directly instead of going through BufferedReader's
	 * close.
	 */
	private static final class RequestBodyReader extends BufferedReader {
		private final InputStream stream;

		private RequestBodyReader(final Reader in, final InputStream stream) {
			super(in);
			this.stream = stream;
		}

		@Override
		public void close() throws IOException {
			stream.close();
		}
	}
}
