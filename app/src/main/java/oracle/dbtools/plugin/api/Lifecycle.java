package oracle.dbtools.plugin.api;

/**
 * A service started with the application and shut down with it: closing the scope that holds it
 * shuts it down.
 */
public interface Lifecycle extends AutoCloseable {
    void startup();

    void shutdown();

    @Override
    default void close() {
        shutdown();
    }
}
