package oracle.dbtools.common.di;

import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.types.TypeLocator;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * What a scope can provide, for services that look their dependencies up themselves.
 */
public interface Dependencies extends TypeLocator {
    boolean canProvide(TypeQualifier<?> service);

    <T> Iterable<Instances.QualifiedInstance<T>> qualifiedInstances(Class<T> type);
}
