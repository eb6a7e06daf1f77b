package oracle.dbtools.common.app;

/**
 * Hooks that the web application runs around every request.
 */
public interface RequestLifecycle {
	void requestStartup();

	void requestTeardown();
}
