package oracle.dbtools.url.mapping;

import javax.servlet.ServletRequest;

/**
 * Tells which requests a mapping serves.
 */
public interface RequestMapper {
	/**
	 * The hosts whose requests it serves; none when it serves requests of any host.
	 */
	Iterable<String> hosts();

	boolean matches(ServletRequest request);

	/**
	 * The first segment of the path, after the context path, that its requests start with; null
	 * when it serves any path.
	 */
	default String prefix() {
		return null;
	}
}
