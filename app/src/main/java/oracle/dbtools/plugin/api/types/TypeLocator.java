package oracle.dbtools.plugin.api.types;

/**
 * Lists the types that provide a given type.
 */
public interface TypeLocator {
    Iterable<Class<?>> providers(Class<?> type);
}
