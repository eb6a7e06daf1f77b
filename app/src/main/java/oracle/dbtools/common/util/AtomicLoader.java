package oracle.dbtools.common.util;

import java.util.concurrent.Callable;

/**
 * Loads a value once, on first use; a load that fails is tried again on the next use.
 */
public final class AtomicLoader<T> {
    private final Callable<T> loader;
    private volatile T value;

    public AtomicLoader(Callable<T> loader) {
        this.loader = loader;
    }

    /**
     * @throws IllegalStateException when loading fails; its cause is the failure
     */
    public T get() {
        T v = value;
        if (v == null) {
            synchronized (this) {
                v = value;
                if (v == null) {
                    try {
                        value = v = loader.call();
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return v;
    }
}
