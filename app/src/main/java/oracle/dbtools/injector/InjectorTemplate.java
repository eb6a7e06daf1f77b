/*
 * Decides which classes can stand for a qualifier and whether a class is kept once per scope.
 * providers filters the type set by name, by @Provides list or assignability and by having a
 * usable constructor, then sorts by Priority and caches the result per qualifier.
 * singletonAnnotation tells Injector which enabled annotation, if any, makes a class a scope
 * singleton.
 */
package oracle.dbtools.injector;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Named;

import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * The types an injector may create, and which annotations make a type a singleton of its scope.
 */
public final class InjectorTemplate {
    /**
     * The builder hands over its own copy, so wrapping it read-only fixes the singleton settings
     * for the life of the template.
     */
    private InjectorTemplate(TypeReflections types, Map<Class<? extends Annotation>, Boolean> singletons) {
        this.types = types;
        this.singletons = Collections.unmodifiableMap(singletons);
    }

    public TypeReflections types() {
        return types;
    }

    public Builder modify() {
        // The copy starts with an empty provider cache.
        Builder b = new Builder().types(types);
        b.singletons.putAll(singletons);
        return b;
    }

    /**
     * @return the annotation of the type that makes it a singleton, or null
     */
    Class<? extends Annotation> singletonAnnotation(Class<?> type) {
        // Entries are checked in the order they were registered, and the first enabled one present
        // on the type wins; an annotation registered with false never matches. Only annotations
        // retained at run time are visible here.
        for (Map.Entry<Class<? extends Annotation>, Boolean> e : singletons.entrySet()) {
            if (e.getValue() && type.isAnnotationPresent(e.getKey())) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * The instantiable types that provide the qualifier, in priority order.
     */
    List<Class<?>> providers(TypeQualifier<?> qualifier) {
        // Each qualifier is computed once and cached; the read-only list is shared by all callers.
        return providers.computeIfAbsent(qualifier, q -> {
            List<Class<?>> found = new ArrayList<>();
            for (Class<?> type : types.types()) {
                if (provides(type, q) && Injector.constructor(type) != null) {
                    found.add(type);
                }
            }
            // Lower ring first, then higher value first within a ring; a type without Priority
            // counts as ring 0 and value 0. Example: A (ring 0, value 10), B (no Priority) and C
            // (ring 1, value 100) sort as A, B, C. List.sort is stable, so ties keep the order of
            // types().
            found.sort((a, b) -> {
                Priority pa = a.getAnnotation(Priority.class);
                Priority pb = b.getAnnotation(Priority.class);
                int ring = Integer.compare(pa == null ? 0 : pa.ring(), pb == null ? 0 : pb.ring());
                return ring != 0 ? ring : Integer.compare(pb == null ? 0 : pb.value(), pa == null ? 0 : pa.value());
            });
            return Collections.unmodifiableList(found);
        });
    }

    private static boolean provides(Class<?> type, TypeQualifier<?> q) {
        // A named qualifier needs a matching @Named value on the class before its type is checked.
        if (q.name() != null) {
            Named named = type.getAnnotation(Named.class);
            if (named == null || !named.value().equals(q.name())) {
                return false;
            }
        }
        Provides provides = type.getAnnotation(Provides.class);
        // A non-empty @Provides list replaces the class's own hierarchy: a class implementing Foo
        // and Bar with @Provides(Foo.class) does not provide Bar.
        if (provides != null && provides.value().length > 0) {
            for (Class<?> provided : provides.value()) {
                if (q.type().isAssignableFrom(provided)) {
                    return true;
                }
            }
            return false;
        }
        return q.type().isAssignableFrom(type);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof InjectorTemplate)) {
            return false;
        }
        InjectorTemplate other = (InjectorTemplate) obj;
        // The provider cache is left out, so equal templates may hold different caches.
        return types.equals(other.types) && singletons.equals(other.singletons);
    }

    @Override
    public int hashCode() {
        return Objects.hash(types, singletons);
    }

    @Override
    public String toString() {
        return "InjectorTemplate [types=" + types + ", singletons=" + singletons + "]";
    }

    private final TypeReflections types;
    private final Map<Class<? extends Annotation>, Boolean> singletons;
    private final Map<TypeQualifier<?>, List<Class<?>>> providers = new ConcurrentHashMap<>();

    public static final class Builder {
        Builder() {
        }

        public Builder types(TypeReflections types) {
            this.types = types;
            return this;
        }

        /**
         * @param singleton whether a type with the annotation has one instance per scope
         */
        public Builder singletonAnnotation(Class<? extends Annotation> annotation, boolean singleton) {
            // Setting the same annotation again changes its flag but keeps its first position in
            // the check order.
            singletons.put(annotation, singleton);
            return this;
        }

        public InjectorTemplate build() {
            return new InjectorTemplate(types == null ? TypeReflections.builder().build() : types, new LinkedHashMap<>(singletons));
        }

        private TypeReflections types;
        private final Map<Class<? extends Annotation>, Boolean> singletons = new LinkedHashMap<>();
    }
}
