package oracle.dbtools.entrypoint;

import javax.servlet.ServletContext;

/**
 * A service told when the web application starts and stops.
 */
public interface WebApplicationLifeCycle {
	void startup(ServletContext context);

	void shutdown(ServletContext context);
}
