/*
 * Holds an insertion-ordered set of classes, plus a set of ignored classes that can never join it.
 * The Builder collects both, and build freezes copies of them. modify reopens a built set as a new
 * Builder, so later changes never touch the original. The ignored classes carry over through
 * modify, but equality, hashing and printing look only at the types.
 */
package oracle.dbtools.plugin.api.types;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An immutable, ordered set of types.
 */
public final class TypeReflections {
    private TypeReflections(Set<Class<?>> types, Set<Class<?>> ignored) {
        this.types = Collections.unmodifiableSet(types);
        this.ignored = Collections.unmodifiableSet(ignored);
    }

    public boolean contains(Class<?> type) {
        return types.contains(type);
    }

    public Collection<Class<?>> types() {
        return types;
    }

    public Builder modify() {
        Builder b = new Builder();
        // Copying the ignored classes keeps a reopened builder from re-admitting a type that was
        // ignored before the build.
        b.types.addAll(types);
        b.ignored.addAll(ignored);
        return b;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TypeReflections && ((TypeReflections) obj).types.equals(types);
    }

    @Override
    public int hashCode() {
        return types.hashCode();
    }

    @Override
    public String toString() {
        return types.toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    private final Set<Class<?>> types;
    private final Set<Class<?>> ignored;

    public static final class Builder {
        private Builder() {
        }

        /**
         * An ignored type is not added, now or later.
         */
        public Builder add(Class<?> type) {
            if (!ignored.contains(type)) {
                // Adding a type that is already present keeps its first position, because the set
                // is a LinkedHashSet.
                types.add(type);
            }
            return this;
        }

        public Builder add(TypeReflections other) {
            for (Class<?> type : other.types) {
                add(type);
            }
            return this;
        }

        public TypeReflections build() {
            // Copying means later calls on this Builder cannot change a set that was already
            // built.
            return new TypeReflections(new LinkedHashSet<>(types), new LinkedHashSet<>(ignored));
        }

        public Builder clear() {
            // Only the types are cleared; ignored classes stay ignored.
            types.clear();
            return this;
        }

        public Builder ignore(Class<?> type) {
            ignored.add(type);
            // ignore both drops a type that was already added and blocks later adds; remove, by
            // contrast, blocks nothing.
            types.remove(type);
            return this;
        }

        public boolean isEmpty() {
            return types.isEmpty();
        }

        public Builder remove(Class<?> type) {
            types.remove(type);
            return this;
        }

        private final Set<Class<?>> types = new LinkedHashSet<>();
        private final Set<Class<?>> ignored = new LinkedHashSet<>();
    }
}
