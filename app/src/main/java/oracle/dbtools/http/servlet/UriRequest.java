package oracle.dbtools.http.servlet;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.URLEncoding;

/**
 * The URI parts of a request: scheme, host, port, context path, path info (everything after the
 * context path, decoded) and query. Instances never change; modify() builds changed copies.
 */
public final class UriRequest {
	private final String scheme;
	private final String host;
	private final int port;
	private final String contextPath;
	private final String pathInfo;
	private final String queryString;
	private final String requestURI;

	private UriRequest(String scheme, String host, int port, String contextPath, String pathInfo, String queryString,
			String requestURI) {
		this.scheme = scheme;
		this.host = host;
		this.port = port;
		this.contextPath = contextPath;
		this.pathInfo = pathInfo;
		this.queryString = queryString;
		this.requestURI = requestURI;
	}

	/**
	 * The UriRequest held in the request's attribute, else one read from the request.
	 */
	public static UriRequest uriRequest(HttpServletRequest request) {
		Object held = request.getAttribute(URI_REQUEST_ATTRIBUTE);
		if (held instanceof UriRequest)
			return (UriRequest) held;
		String pathInfo = text(request.getServletPath()) + text(request.getPathInfo());
		return new UriRequest(request.getScheme(), request.getServerName(), request.getServerPort(),
				text(request.getContextPath()), pathInfo, request.getQueryString(), request.getRequestURI());
	}

	/**
	 * The request for the path below a base URI such as http://host:8080/ctx; the path may end
	 * with a query.
	 */
	static UriRequest uriRequest(URI base, String path) {
		int q = path.indexOf('?');
		String contextPath = text(base.getPath()).replaceAll("/$", "");
		String pathInfo = q < 0 ? path : path.substring(0, q);
		pathInfo = pathInfo.startsWith("/") ? pathInfo : "/" + pathInfo;
		return new UriRequest(base.getScheme(), base.getHost(), base.getPort(), contextPath, pathInfo,
				q < 0 ? null : path.substring(q + 1), encodePath(contextPath + pathInfo));
	}

	/**
	 * The request target as the client sent it: the encoded path and the query.
	 */
	public String uri() {
		return queryString == null ? requestURI : requestURI + '?' + queryString;
	}

	/**
	 * The absolute URI of the request, with its query.
	 */
	public URI getURI() {
		return URI.create(origin() + uri());
	}

	/**
	 * The absolute URI of the context path, ending in '/'.
	 */
	public URI getBaseURI() {
		return URI.create(origin() + encodePath(contextPath) + "/");
	}

	public String getContextPath() {
		return contextPath;
	}

	public String getPathInfo() {
		return pathInfo;
	}

	public String getQueryString() {
		return queryString;
	}

	public ImmutableMultiMap<String, String> getQueryParameters() {
		ImmutableMultiMap.Builder<String, String> parameters = Immutables.multiMaps().builder();
		if (queryString != null)
			for (String pair : queryString.split("&")) {
				if (pair.isEmpty())
					continue;
				int eq = pair.indexOf('=');
				parameters.add(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		return parameters.build();
	}

	public String getRequestURI() {
		return requestURI;
	}

	public StringBuffer getRequestURL() {
		return new StringBuffer(origin()).append(requestURI);
	}

	public String getScheme() {
		return scheme;
	}

	public String getServerName() {
		return host;
	}

	public int getServerPort() {
		return port;
	}

	public boolean isSecure() {
		return "https".equalsIgnoreCase(scheme);
	}

	/**
	 * An absolute URL for the location: {@code ^/x} is x below the context path, {@code /x} is x
	 * below the server root, and anything else is relative to this request's URL.
	 */
	public String resolveLocation(String location) {
		if (location.startsWith("^/"))
			return origin() + encodePath(contextPath) + location.substring(1);
		return URI.create(getRequestURL().toString()).resolve(location).toString();
	}

	public Builder modify() {
		return new Builder(this);
	}

	@Override
	public String toString() {
		return origin() + uri();
	}

	private String origin() {
		boolean defaultPort = port <= 0 || (port == 80 && "http".equalsIgnoreCase(scheme)) || (port == 443 && isSecure());
		return scheme + "://" + host + (defaultPort ? "" : ":" + port);
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}

	private static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

	private static String encodePath(String path) {
		StringBuilder b = new StringBuilder();
		String[] segments = path.split("/", -1);
		for (int i = 0; i < segments.length; i++)
			b.append(i == 0 ? "" : "/").append(URLEncoding.encode(segments[i]));
		return b.toString();
	}

	public static final String URI_REQUEST_ATTRIBUTE = UriRequest.class.getName();

	/**
	 * Collects changes; build() gives the same UriRequest when nothing was changed.
	 */
	public static final class Builder {
		private final UriRequest existing;
		private String scheme;
		private String host;
		private int port;
		private String contextPath;
		private String pathInfo;
		private ImmutableMultiMap.Builder<String, String> parameters;
		private boolean changed;

		private Builder(UriRequest existing) {
			this.existing = existing;
			scheme = existing.scheme;
			host = existing.host;
			port = existing.port;
			contextPath = existing.contextPath;
			pathInfo = existing.pathInfo;
		}

		public Builder addParameter(String name, String value) {
			parameters().add(name, value);
			return this;
		}

		public Builder setParameter(String name, String value) {
			parameters().set(name, value);
			return this;
		}

		public Builder removeParameter(String name) {
			parameters().remove(name);
			return this;
		}

		public Builder contextPath(String contextPath) {
			this.contextPath = contextPath;
			return changed();
		}

		public Builder host(String host) {
			this.host = host;
			return changed();
		}

		/**
		 * Sets the whole decoded path; the part after the context path becomes the path info.
		 */
		public Builder path(String rawPath) {
			if (!rawPath.startsWith(contextPath))
				contextPath = "";
			pathInfo = rawPath.substring(contextPath.length());
			return changed();
		}

		public Builder pathInfo(String pathInfo) {
			this.pathInfo = pathInfo;
			return changed();
		}

		public Builder port(int port) {
			this.port = port;
			return changed();
		}

		public Builder scheme(String scheme) {
			this.scheme = scheme;
			return changed();
		}

		public UriRequest build() {
			if (!changed)
				return existing;
			String query = existing.queryString;
			if (parameters != null) {
				StringBuilder q = new StringBuilder();
				for (Map.Entry<String, String> p : parameters.build().entries())
					q.append(q.length() == 0 ? "" : "&").append(URLEncoding.encode(p.getKey())).append('=')
							.append(URLEncoding.encode(p.getValue()));
				query = q.length() == 0 ? null : q.toString();
			}
			boolean samePath = contextPath.equals(existing.contextPath) && pathInfo.equals(existing.pathInfo);
			return new UriRequest(scheme, host, port, contextPath, pathInfo, query,
					samePath ? existing.requestURI : encodePath(contextPath + pathInfo));
		}

		private ImmutableMultiMap.Builder<String, String> parameters() {
			if (parameters == null)
				parameters = Immutables.multiMaps().<String, String>builder().add(existing.getQueryParameters());
			changed();
			return parameters;
		}

		private Builder changed() {
			changed = true;
			return this;
		}
	}
}
