package oracle.dbtools.common.app;

import java.io.IOException;

/**
 * A service told when the application starts and stops.
 */
public interface ApplicationLifeCycle {
	void startup(ApplicationContext app);

	void shutdown(ApplicationContext app) throws IOException;
}
