/*
 * Wraps one class so it is compared, hashed and printed by that class alone, and reads annotations
 * from it.
 */
package oracle.dbtools.plugin.api.types;

import java.lang.annotation.Annotation;

/**
 * A type together with the annotations that place it in a scope.
 */
public final class TypeReflection<T> {
    public TypeReflection(Class<T> type) {
        this.type = type;
    }

    public Class<T> type() {
        return type;
    }

    public <A extends Annotation> A annotation(Class<A> annotation) {
        // Class.getAnnotation returns null when the annotation is absent, and it includes
        // annotations inherited through @Inherited.
        return type.getAnnotation(annotation);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TypeReflection && ((TypeReflection<?>) obj).type == type;
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public String toString() {
        return type.getName();
    }

    private final Class<T> type;
}
