package oracle.dbtools.http.servlet;

/**
 * A response that tells what has been done to it so far.
 */
public interface ServletResponseState {
	/**
	 * Whether an error status was set and no body was written for it.
	 */
	boolean requiresResponseBody();

	int getStatus();

	Iterable<String> getHeaderNames();

	Iterable<String> getHeaders(String name);
}
