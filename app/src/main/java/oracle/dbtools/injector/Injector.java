/*
 * Resolves objects for a tree of scopes: select makes a Provider whose entries are gathered by
 * entries, which walks the explicit instances from this scope up to the root and then appends the
 * template's provider types. An entry holding an instance returns it as is. An entry holding a
 * type goes through instance, which either creates a fresh object or looks it up in the singleton
 * map of the owning scope. create fills constructor parameters by calling select again on the
 * scope it was given. A thread-local stack, shared by all scopes, tracks the types under
 * construction to stop cycles.
 */
package oracle.dbtools.injector;

import java.io.Closeable;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflection;

/**
 * A scope of instances. A qualifier is provided first by the instances set or added in this scope,
 * then by those of its parent scopes, then by the template's types in priority order. A type with
 * a singleton annotation has one instance in the nearest scope that names that annotation (the
 * root scope when none does); any other type gets a new instance, created in the asking scope.
 */
public class Injector implements Closeable {
    /**
     * The template falls back to the parent's, and for a root built without one to an empty
     * template. singletons is the builder's own map when the builder came from modify, so both
     * scopes then read and fill one cache.
     */
    private Injector(Builder b) {
        this.parent = b.parent;
        this.name = b.name;
        this.scopes = b.scopes;
        this.template = b.template != null ? b.template : b.parent != null ? b.parent.template : new InjectorTemplate.Builder().build();
        this.instances = new LinkedHashMap<>(b.instances);
        this.onClose = new ArrayList<>(b.onClose);
        this.singletons = b.singletons != null ? b.singletons : new LinkedHashMap<>();
    }

    public <T> InstanceProvider<T> select(Class<T> type) {
        return select(TypeQualifier.provides(type));
    }

    public <T> InstanceProvider<T> select(TypeQualifier<T> qualifier) {
        // Nothing is resolved here; the provider gathers its entries on first use, so selecting a
        // qualifier that nothing provides only fails when get is called.
        return new Provider<>(qualifier);
    }

    public boolean canProvide(TypeQualifier<?> qualifier) {
        // True when an explicit instance in the scope chain or a template type matches. A template
        // type counts even if its own dependencies are missing, so a later get can still fail.
        return !entries(qualifier).isEmpty();
    }

    @Override
    public void close() throws IOException {
        // A second call returns at once; the flag is set before anything runs, so a close that
        // stops part way is not run again.
        if (closed) {
            return;
        }
        closed = true;
        IOException failure = null;
        List<Object> created;
        // The snapshot and clear are taken under the same lock that instance holds while it
        // creates and stores a singleton.
        synchronized (singletons) {
            created = new ArrayList<>(singletons.values());
            singletons.clear();
        }
        // A singleton is put in the map only after its constructor returns, and its dependencies
        // were put before it, so reversing closes each object before the singletons it was built
        // from. Example: A needs B, the map holds B then A, and A is closed first.
        Collections.reverse(created);
        // The close callbacks run before any singleton is closed.
        for (Runnable r : onClose) {
            r.run();
        }
        for (Object o : created) {
            if (o instanceof AutoCloseable) {
                try {
                    ((AutoCloseable) o).close();
                } catch (Exception e) {
                    // Only the first failure is kept, wrapped in an IOException; the remaining
                    // singletons are still closed.
                    failure = failure == null ? new IOException(e) : failure;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * A child scope: it sees this scope's instances and has its own.
     */
    public Builder extend() {
        // The child has no singleton annotations of its own, so every singleton it asks for is
        // owned by an ancestor; it keeps this scope's name until the builder renames it.
        return new Builder(this, name, Collections.emptyList());
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * A copy of this scope, with the same instances and singletons, to change.
     */
    public Builder modify() {
        // The result keeps the same parent and scope annotations and shares the singletons map
        // itself, so singletons already created are reused and closing either scope clears them
        // for both.
        Builder b = new Builder(parent, name, scopes);
        b.template = template;
        b.instances.putAll(instances);
        b.onClose.addAll(onClose);
        b.singletons = singletons;
        return b;
    }

    public String name() {
        return name;
    }

    /**
     * A new instance of the type, its dependencies taken from this scope.
     */
    public <T> T newInstance(Class<T> type) {
        // Goes straight to create: the type need not be among the template's types, and a
        // singleton annotation on it is ignored, so each call builds a new object.
        return type.cast(create(type, this));
    }

    public Iterable<Class<?>> providers(Class<?> type) {
        return providers(TypeQualifier.provides(type));
    }

    public Iterable<Class<?>> providers(TypeQualifier<?> qualifier) {
        return template.providers(qualifier);
    }

    public <T> Iterable<Instances.QualifiedInstance<T>> qualifiedInstances(Class<T> type) {
        List<Instances.QualifiedInstance<T>> all = new ArrayList<>();
        for (Entry e : entries(TypeQualifier.provides(type))) {
            Named named = e.type == null ? null : e.type.getAnnotation(Named.class);
            // The reported qualifier takes the name the instance was registered under, else the
            // @Named value of a template type, else no name.
            TypeQualifier<T> q = e.qualifier != null && e.qualifier.name() != null ? TypeQualifier.named(type, e.qualifier.name())
                : named != null ? TypeQualifier.named(type, named.value()) : TypeQualifier.provides(type);
            // Every matching entry is resolved now, so each template type without a singleton
            // annotation is constructed here as a new object.
            T instance = type.cast(e.get(this));
            all.add(new Instances.QualifiedInstance<T>() {
                @Override
                public TypeQualifier<T> qualifier() {
                    return q;
                }

                @Override
                public T instance() {
                    return instance;
                }
            });
        }
        return all;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <T> Set<TypeReflection<? extends T>> selectType(TypeQualifier<T> qualifier) {
        Set<TypeReflection<? extends T>> types = new LinkedHashSet<>();
        for (Entry e : entries(qualifier)) {
            // A template entry reports its class; an explicit entry reports the runtime class of
            // its instance, not the registered type.
            types.add(new TypeReflection(e.type != null ? e.type : e.instance.getClass()));
        }
        return types;
    }

    @Override
    public String toString() {
        return name;
    }

    private List<Entry> entries(TypeQualifier<?> qualifier) {
        List<Entry> entries = new ArrayList<>();
        // Nearest scope first: a child's own instances precede its parent's, and all explicit
        // instances precede template types, so Provider.get picks the innermost registration.
        for (Injector scope = this; scope != null; scope = scope.parent) {
            scope.explicit(qualifier, entries);
        }
        // Template types are listed once, after the scope walk, from this scope's template,
        // whatever templates the ancestors hold.
        for (Class<?> type : template.providers(qualifier)) {
            entries.add(new Entry(type));
        }
        return entries;
    }

    /**
     * The instances registered under the qualifier, then those under a subtype of it or, for a
     * named qualifier, those of that name whose value converts to the type.
     */
    private void explicit(TypeQualifier<?> qualifier, List<Entry> entries) {
        // Exact key matches come first, in the order they were added.
        List<Object> exact = instances.get(qualifier);
        if (exact != null) {
            for (Object o : exact) {
                entries.add(new Entry(qualifier, o));
            }
        }
        for (Map.Entry<TypeQualifier<?>, List<Object>> e : instances.entrySet()) {
            TypeQualifier<?> key = e.getKey();
            // Skips the exact key already handled and any key whose name differs: an unnamed
            // qualifier only looks at unnamed keys, and a named one only at keys of the same name.
            if (key.equals(qualifier) || (key.name() == null ? qualifier.name() != null : !key.name().equals(qualifier.name()))) {
                continue;
            }
            for (Object o : e.getValue()) {
                if (key.name() == null) {
                    // An unnamed key matches when its registered type is a subtype of the type
                    // asked for; the instance's runtime class is not checked.
                    if (qualifier.type().isAssignableFrom(key.type())) {
                        entries.add(new Entry(key, o));
                    }
                } else {
                    try {
                        // A named value is converted to the type asked for. Example: "port"
                        // registered as the String "8080" and asked for as Integer yields 8080
                        // through Integer.valueOf; a value that does not convert is left out.
                        entries.add(new Entry(key, convert(o, qualifier.type())));
                    } catch (IllegalArgumentException notConverted) {
                        // a value of that name that is not of the type asked for
                    }
                }
            }
        }
    }

    private Object instance(Class<?> type, Injector asking) {
        // Types without an enabled singleton annotation get a fresh object created against the
        // asking scope.
        Class<? extends Annotation> singleton = template.singletonAnnotation(type);
        if (singleton == null) {
            return create(type, asking);
        }
        Injector owner = asking;
        // Climbs to the nearest scope listing the annotation; when none does, the loop stops at
        // the root, which then owns the singleton.
        while (!owner.scopes.contains(singleton) && owner.parent != null) {
            owner = owner.parent;
        }
        // Lookup and creation happen under the owner's lock, so two threads asking at once get one
        // object. The singleton is created with the owner as its scope, so its dependencies come
        // from the owner and its ancestors, never from the child that asked.
        synchronized (owner.singletons) {
            Object existing = owner.singletons.get(type);
            if (existing == null) {
                existing = create(type, owner);
                owner.singletons.put(type, existing);
            }
            return existing;
        }
    }

    private Object create(Class<?> type, Injector scope) {
        // The stack is per thread and spans scopes, since nested creation goes through select and
        // instance back into create.
        Deque<Class<?>> creating = CREATING.get();
        // Example: A needs B and B needs A; creating A pushes A, creating B pushes B, and asking
        // for A again finds it on the stack and throws with the chain.
        if (creating.contains(type)) {
            throw new InjectorException("Cyclic dependency: " + creating + " -> " + type.getName());
        }
        Constructor<?> constructor = constructor(type);
        if (constructor == null) {
            throw new InjectorException("No injectable constructor: " + type.getName());
        }
        // Pushed only after the constructor checks pass and popped in finally, so the stack
        // returns to its previous state even when creation throws.
        creating.push(type);
        try {
            Parameter[] parameters = constructor.getParameters();
            Object[] args = new Object[parameters.length];
            for (int i = 0; i < args.length; i++) {
                Named named = parameters[i].getAnnotation(Named.class);
                Class<?> parameterType = parameters[i].getType();
                // A @Named parameter asks for that name with the parameter's type, which lets
                // explicit convert a named value to it.
                TypeQualifier<?> q = named == null ? TypeQualifier.provides(parameterType) : TypeQualifier.named(parameterType, named.value());
                InstanceProvider<?> provider = scope.select(q);
                if (provider.isAvailable()) {
                    // The first entry wins, so a parameter with several providers gets the
                    // innermost explicit instance or the highest ranked template type.
                    args[i] = provider.get();
                } else if (parameters[i].isAnnotationPresent(Optional.class)) {
                    // A missing optional parameter gets its default: a one-element array of a
                    // primitive type holds zero or false, which Array.get returns boxed; reference
                    // types get null.
                    args[i] = parameterType.isPrimitive() ? Array.get(Array.newInstance(parameterType, 1), 0) : null;
                } else {
                    throw new InjectorException(MISSING_DEPENDENCY + q + " to " + type.getName() + " in scope " + scope.name);
                }
            }
            // Needed because the chosen constructor may be private or package-private.
            constructor.setAccessible(true);
            return constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // An InjectorException thrown by the constructor itself is passed on unwrapped; other
            // causes are wrapped with the type name. A missing dependency found while filling the
            // arguments is thrown before this and is not caught here.
            throw cause instanceof InjectorException ? (InjectorException) cause : new InjectorException("Failed to create " + type.getName() + ": " + cause, cause);
        } catch (ReflectiveOperationException e) {
            throw new InjectorException("Failed to create " + type.getName(), e);
        } finally {
            creating.pop();
        }
    }

    /**
     * The {@code @Inject} constructor, else the constructor without parameters; null for types
     * that cannot be created.
     */
    static Constructor<?> constructor(Class<?> type) {
        // Returning null here also keeps such types out of the template's provider lists.
        if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
            return null;
        }
        Constructor<?> plain = null;
        // The first @Inject constructor found returns at once; otherwise a parameterless
        // constructor of any visibility is used, and a type with only other constructors yields
        // null.
        for (Constructor<?> c : type.getDeclaredConstructors()) {
            if (c.isAnnotationPresent(Inject.class)) {
                return c;
            }
            if (c.getParameterCount() == 0) {
                plain = c;
            }
        }
        return plain;
    }

    /**
     * Converts a value to the type asked for through its text: String, Boolean (true or false),
     * Path, URI, or a type with a static valueOf(String).
     *
     * @throws IllegalArgumentException when the value does not convert
     */
    public static Object convert(Object value, Class<?> type) {
        // Primitive types are boxed first, so asking for int accepts an Integer as is and converts
        // text through Integer.valueOf.
        Class<?> boxed = TypeQualifier.box(type);
        // Null and values already of the type pass through unchanged.
        if (value == null || boxed.isInstance(value)) {
            return value;
        }
        String text = value.toString().trim();
        try {
            if (boxed == String.class) {
                // A String target keeps the untrimmed text.
                return value.toString();
            } else if (boxed == Boolean.class && ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text))) {
                // Only true or false, in any case, convert; other text such as yes reaches the
                // final throw, because Boolean is excluded from the valueOf branch below.
                return Boolean.valueOf(text);
            } else if (boxed == java.nio.file.Path.class) {
                return Paths.get(text);
            } else if (boxed == URI.class) {
                return URI.create(text);
            } else if (boxed != Boolean.class) {
                // getMethod finds only a public valueOf(String). A missing method, or an exception
                // it throws such as NumberFormatException, becomes the IllegalArgumentException
                // below. Example: " 42 " asked as int is trimmed and yields 42.
                Method valueOf = boxed.getMethod("valueOf", String.class);
                if (Modifier.isStatic(valueOf.getModifiers())) {
                    return valueOf.invoke(null, text);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalArgumentException("Cannot convert " + text + " to " + type.getName(), e);
        }
        // Reached when a valueOf method exists but is not static, or when a Boolean text is
        // neither true nor false.
        throw new IllegalArgumentException("Cannot convert " + text + " to " + type.getName());
    }

    /**
     * Null for a root scope.
     */
    private final Injector parent;
    private final String name;
    /**
     * The singleton annotations whose instances this scope owns.
     */
    private final List<Class<? extends Annotation>> scopes;
    private final InjectorTemplate template;
    /**
     * Qualifier to the instances added under it, in insertion order.
     */
    private final Map<TypeQualifier<?>, List<Object>> instances;
    private final List<Runnable> onClose;
    /**
     * Type to its single instance; insertion order is creation order, which close relies on.
     */
    private final Map<Class<?>, Object> singletons;
    private volatile boolean closed;

    /**
     * How the message of a type that lacks a dependency begins.
     */
    public static final String MISSING_DEPENDENCY = "Cannot provide ";

    /**
     * The types under construction on this thread, innermost on top.
     */
    private static final ThreadLocal<Deque<Class<?>>> CREATING = ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * An instance given to the scope, or a type the scope creates on demand.
     */
    private final class Entry {
        Entry(TypeQualifier<?> qualifier, Object instance) {
            this.qualifier = qualifier;
            this.instance = instance;
            this.type = null;
        }

        Entry(Class<?> type) {
            this.qualifier = null;
            this.instance = null;
            this.type = type;
        }

        Object get(Injector asking) {
            // Explicit instances are returned as is; types go through instance with the scope the
            // request came from, which decides where a singleton lives.
            return type == null ? instance : Injector.this.instance(type, asking);
        }

        final TypeQualifier<?> qualifier;
        final Object instance;
        final Class<?> type;
    }

    private final class Provider<T> implements InstanceProvider<T> {
        Provider(TypeQualifier<T> qualifier) {
            this.qualifier = qualifier;
        }

        private List<Entry> entries() {
            if (entries == null) {
                // Computed once per provider and reused, so get, hasMultiple and iteration all see
                // one list.
                entries = Injector.this.entries(qualifier);
            }
            return entries;
        }

        @Override
        public boolean isAvailable() {
            return !entries().isEmpty();
        }

        @Override
        public T get() {
            if (entries().isEmpty()) {
                throw new InjectorException("No provider of " + qualifier + " in scope " + name);
            }
            // Repeated calls on a template type without a singleton annotation create a new object
            // each time.
            return cast(entries().get(0));
        }

        @Override
        public T getOrNull() {
            return isAvailable() ? get() : null;
        }

        @Override
        public boolean hasMultiple() {
            return entries().size() > 1;
        }

        @Override
        public Iterator<T> iterator() {
            // Entries are resolved one at a time as next is called, so an iteration stopped early
            // creates nothing further; remove is not overridden and throws
            // UnsupportedOperationException.
            Iterator<Entry> all = entries().iterator();
            return new Iterator<T>() {
                @Override
                public boolean hasNext() {
                    return all.hasNext();
                }

                @Override
                public T next() {
                    return cast(all.next());
                }
            };
        }

        private T cast(Entry e) {
            return qualifier.type().cast(e.get(Injector.this));
        }

        private final TypeQualifier<T> qualifier;
        private List<Entry> entries;
    }

    public static class Builder {
        Builder(Injector parent, String name, List<Class<? extends Annotation>> scopes) {
            this.parent = parent;
            this.name = name;
            this.scopes = scopes;
        }

        public Builder add(TypeQualifier<?> qualifier, Object instance) {
            // Appends to any instances already under the qualifier.
            instances.computeIfAbsent(qualifier, q -> new ArrayList<>()).add(instance);
            return this;
        }

        /**
         * Replaces the instances of the qualifier; a null instance removes them.
         */
        public Builder set(TypeQualifier<?> qualifier, Object instance) {
            if (instance == null) {
                instances.remove(qualifier);
            } else {
                List<Object> one = new ArrayList<>();
                one.add(instance);
                instances.put(qualifier, one);
            }
            return this;
        }

        public Builder set(Class<?> type, Object instance) {
            return set(TypeQualifier.provides(type), instance);
        }

        public Builder template(InjectorTemplate template) {
            this.template = template;
            return this;
        }

        public Injector build() {
            return new Injector(this);
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /**
         * Each value is set under its name, with the value's own type.
         */
        public Builder named(Map<String, Object> named) {
            for (Map.Entry<String, Object> e : named.entrySet()) {
                // Null values are skipped. Each other value is keyed by its runtime class, so
                // explicit converts it when a different type is asked for under the same name.
                if (e.getValue() != null) {
                    set(TypeQualifier.named(e.getValue().getClass(), e.getKey()), e.getValue());
                }
            }
            return this;
        }

        public Builder onClose(Runnable onClose) {
            this.onClose.add(onClose);
            return this;
        }

        /**
         * What the scope being built would provide for the qualifier.
         */
        public <T> InstanceProvider<T> select(TypeQualifier<T> qualifier) {
            // Builds a throwaway scope on each call; unless this builder came from modify, the
            // singletons it creates stay in that throwaway scope's map.
            return build().select(qualifier);
        }

        private final Injector parent;
        private String name;
        private final List<Class<? extends Annotation>> scopes;
        private InjectorTemplate template;
        private final Map<TypeQualifier<?>, List<Object>> instances = new LinkedHashMap<>();
        private final List<Runnable> onClose = new ArrayList<>();
        /**
         * Null unless set by modify; the built scope then makes a fresh map.
         */
        private Map<Class<?>, Object> singletons;
    }
}
