package oracle.dbtools.http.servlet;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * The cookies a request copy holds.
 */
final class HttpRequestCookies {
	private final List<Cookie> cookies;

	private HttpRequestCookies(List<Cookie> cookies) {
		this.cookies = cookies;
	}

	static HttpRequestCookies from(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		return new HttpRequestCookies(cookies == null ? List.of() : List.of(cookies));
	}

	/**
	 * Copies of the cookies, or null when there are none, as the servlet API has it.
	 */
	Cookie[] getCookies() {
		if (cookies.isEmpty())
			return null;
		Cookie[] copies = new Cookie[cookies.size()];
		for (int i = 0; i < copies.length; i++)
			copies[i] = (Cookie) cookies.get(i).clone();
		return copies;
	}

	Builder modify() {
		return new Builder();
	}

	final class Builder {
		private final List<Cookie> cookies = new ArrayList<>(HttpRequestCookies.this.cookies);
		private boolean changed;

		/**
		 * Replaces any cookie of the same name.
		 */
		Builder setCookie(String name, String value) {
			cookies.removeIf(c -> c.getName().equals(name));
			cookies.add(new Cookie(name, value));
			changed = true;
			return this;
		}

		Builder clear() {
			changed |= !cookies.isEmpty();
			cookies.clear();
			return this;
		}

		HttpRequestCookies build() {
			return changed ? new HttpRequestCookies(List.copyOf(cookies)) : HttpRequestCookies.this;
		}
	}
}
