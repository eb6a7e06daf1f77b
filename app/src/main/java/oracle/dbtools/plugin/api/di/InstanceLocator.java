/*
 * Looks up instances by qualifier; a plain class is first wrapped by TypeQualifier.provides.
 */
package oracle.dbtools.plugin.api.di;

import oracle.dbtools.plugin.api.types.TypeQualifier;

public interface InstanceLocator {
    <T> InstanceProvider<T> select(TypeQualifier<T> qualifier);

    default <T> InstanceProvider<T> select(Class<T> type) {
        return select(TypeQualifier.provides(type));
    }
}
