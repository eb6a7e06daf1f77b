/*
 * Keys what a scope is asked for by a boxed type and an optional name. Instances are made only
 * through the factories provides and named. equals and hashCode use both parts, so a qualifier
 * works as a hash key, and provides(int.class) equals provides(Integer.class).
 */
package oracle.dbtools.plugin.api.types;

import java.util.Objects;

/**
 * Identifies what is asked of a scope: a type, optionally narrowed by a name. Primitive types
 * stand for their boxed types.
 */
public final class TypeQualifier<T> {
    private TypeQualifier(Class<T> type, String name) {
        // Boxing happens here, before equals compares classes by identity, so a primitive and its
        // wrapper become the same key.
        this.type = box(Objects.requireNonNull(type));
        this.name = name;
    }

    public Class<T> type() {
        return type;
    }

    /**
     * @return The name, or null for an unnamed qualifier
     */
    public String name() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TypeQualifier)) {
            return false;
        }
        TypeQualifier<?> other = (TypeQualifier<?>) obj;
        // Classes are compared with ==, which works because each class has one Class object per
        // loader.
        return type == other.type && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name);
    }

    @Override
    public String toString() {
        return name == null ? type.getName() : type.getName() + " named " + name;
    }

    public static <T> TypeQualifier<T> provides(Class<T> type) {
        return new TypeQualifier<>(type, null);
    }

    public static <T> TypeQualifier<T> named(Class<T> type, String name) {
        // The null check matters because a null name would make this qualifier equal to an unnamed
        // one from provides.
        return new TypeQualifier<>(type, Objects.requireNonNull(name));
    }

    @SuppressWarnings("unchecked")
    public static <T> Class<T> box(Class<T> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        // void is the only primitive the chain leaves for its last branch, so it maps to Void.
        Class<?> boxed = type == int.class ? Integer.class : type == boolean.class ? Boolean.class
            : type == long.class ? Long.class : type == double.class ? Double.class
            : type == float.class ? Float.class : type == short.class ? Short.class
            : type == byte.class ? Byte.class : type == char.class ? Character.class : Void.class;
        return (Class<T>) boxed;
    }

    private final Class<T> type;
    private final String name;
}
