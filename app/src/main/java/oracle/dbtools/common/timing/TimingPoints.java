package oracle.dbtools.common.timing;

import javax.servlet.http.HttpServletRequest;

/**
 * The points of execution the program times.
 */
public final class TimingPoints {
	private TimingPoints() {
	}

	/**
	 * The handling of one request, named by its method and path.
	 */
	public static TimingPoint request(HttpServletRequest request) {
		return new TimingPoint(request.getMethod() + " " + request.getRequestURI());
	}
}
