package oracle.dbtools.http.servlet;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import oracle.dbtools.common.di.Services;

/**
 * Carries the DI scope that serves a request along with it.
 */
public final class ServletRequests {
	private ServletRequests() {
	}

	public static ServletRequests getInstance() {
		return INSTANCE;
	}

	/**
	 * The scope the request carries, or null.
	 */
	public Services services(HttpServletRequest request) {
		return (Services) request.getAttribute(Services.SERVICES_ATTRIBUTE);
	}

	/**
	 * A view of the request that carries the scope; the request itself is left as it was.
	 */
	public HttpServletRequest services(ServletRequest request, Services services) {
		return new HttpServletRequestWrapper((HttpServletRequest) request) {
			@Override
			public Object getAttribute(String name) {
				return Services.SERVICES_ATTRIBUTE.equals(name) ? services : super.getAttribute(name);
			}
		};
	}

	private static final ServletRequests INSTANCE = new ServletRequests();
}
