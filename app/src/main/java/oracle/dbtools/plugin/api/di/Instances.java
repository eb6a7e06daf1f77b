package oracle.dbtools.plugin.api.di;

import java.util.Map;

import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * A set of instances, each under the qualifier it was registered with.
 */
public interface Instances extends InstanceLocator {
    Iterable<Map.Entry<TypeQualifier<?>, InstanceProvider<?>>> entries();

    /**
     * An instance with the qualifier that selects it.
     */
    interface QualifiedInstance<T> {
        TypeQualifier<T> qualifier();

        T instance();
    }
}
