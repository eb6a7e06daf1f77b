package oracle.dbtools.common.di;

/**
 * Creates instances whose dependencies are injected from a scope.
 */
public interface Factory {
    <T> T newInstance(Class<T> type);
}
