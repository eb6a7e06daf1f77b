package oracle.dbtools.plugin.api.di;

/**
 * The instances that a scope holds for one qualifier, best first.
 */
public interface InstanceProvider<T> extends Iterable<T> {
    boolean isAvailable();

    /**
     * @return the first instance
     * @throws RuntimeException when there is none
     */
    T get();

    T getOrNull();

    boolean hasMultiple();
}
