package oracle.dbtools.http.servlet;

/**
 * An immutable HTTP servlet request. Modified copies are created through the
 * builder returned by {@link #modify()}.
 */
public interface ImmutableHttpServletRequest extends HttpServletRequestLine {
	/**
	 * Returns a builder; this request itself is never altered.
	 */
	HttpServletRequestBuilder modify();
}
