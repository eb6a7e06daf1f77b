/*
 * Creates request mappers that match a request by server host, by the first segment of its path
 * info, or every request; one private Mapper holds an optional host and prefix, and a null field
 * matches anything. The static prefix helper extracts the segment that a mapper's prefix is
 * compared with.
 */
package oracle.dbtools.url.mapping;

import java.util.Collections;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * Makes request mappers: by host, by the first path segment, or for any request.
 */
public final class RequestMappers {
	public RequestMapper host(String host) {
		return new Mapper(host, null);
	}

	public RequestMapper pattern(String prefix) {
		return new Mapper(null, prefix);
	}

	public RequestMapper anyPath() {
		return new Mapper(null, null);
	}

	/**
	 * The first segment of the request's path info, or null when it has none.
	 */
	public static String prefix(HttpServletRequest request) {
		String path = request.getPathInfo();
		// A null path or a bare "/" has no segment.
		if (path == null || path.length() < 2) {
			return null;
		}
		// Example: "/hr/emp/1" finds '/' at 3 and gives "hr"; "/hr" has no second slash and gives
		// the rest, "hr".
		int end = path.indexOf('/', 1);
		return path.substring(1, end < 0 ? path.length() : end);
	}

	private static final class Mapper implements RequestMapper {
		private final String host;
		private final String prefix;

		Mapper(String host, String prefix) {
			this.host = host;
			this.prefix = prefix;
		}

		@Override
		public Iterable<String> hosts() {
			return host == null ? Collections.emptyList() : List.of(host);
		}

		@Override
		public boolean matches(ServletRequest request) {
			// The host compares ignoring case, the prefix exactly; the cast assumes an HTTP
			// request whenever a prefix is set.
			return (host == null || host.equalsIgnoreCase(request.getServerName()))
					&& (prefix == null || prefix.equals(RequestMappers.prefix((HttpServletRequest) request)));
		}

		@Override
		public String prefix() {
			return prefix;
		}

		@Override
		public String toString() {
			// Example: host "h1" with prefix "hr" prints "//h1/hr/"; the any-path mapper prints
			// "/".
			return (host == null ? "" : "//" + host) + "/" + (prefix == null ? "" : prefix + "/");
		}
	}
}
