/*
 * Describes the set of classes a dependency injector may use, kept as an InjectorTemplate whose
 * TypeReflections list those classes. A set comes from builder(), from the static types factories,
 * or from load(ClassLoader), which reads every provider manifest resource the class loader can see
 * and turns each line into a class. Each set is made by Builder.build, which adds LogPipe and
 * derives its template from BASE_TEMPLATE, the shared template that carries the scope annotations.
 * Services.Builder takes a set through load(Services.Builder) and builds its injector from the
 * set's template.
 */
package oracle.dbtools.common.di;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import javax.inject.Singleton;

import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.injector.InjectorTemplate;
import oracle.dbtools.injector.Injectors;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.di.annotations.RequestScoped;
import oracle.dbtools.plugin.api.types.TypeReflections;

public class ServiceSet implements Iterable<Class<?>> {
    private ServiceSet(InjectorTemplate template) {
        this.template = template;
    }

    public boolean contains(Class<?> type) {
        return types().contains(type);
    }

    /**
     * Two sets are equal when their templates are equal, so equality follows
     * InjectorTemplate.equals; hashCode hashes the same single field to stay consistent with it.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }



        if (obj == null) {
            return false;
        }

        if (!(obj instanceof ServiceSet)) {
            return false;
        }

        ServiceSet other = (ServiceSet) obj;
        return Objects.equals(this.template, other.template);
    }
    @Override
    public int hashCode() {
        return Objects.hash(this.template);
    }

    /**
     * Looks at the raw class collection inside the template's TypeReflections.
     */
    public boolean isEmpty() {
        return types().types().isEmpty();
    }

    @Override
    public Iterator<Class<?>> iterator() {
        return types().types().iterator();
    }

    /**
     * Makes this set the builder's explicit service set, replacing any earlier one, and returns
     * the same builder so calls can chain.
     */
    public Services.Builder load(Services.Builder servicesScope) {
        servicesScope.services(this);
        return servicesScope;
    }

    /**
     * The builder starts from this set's template and types, and its build yields a new set; this
     * set keeps its own final template.
     */
    public Builder modify() {
        return new Builder(this.template);
    }
    
    @Override
    public String toString() {
        return "ServiceSet [template=" + this.template + "]";
    }

    public TypeReflections types() {
        return this.template.types();
    }

    InjectorTemplate template() {
        return this.template;
    }

    /**
     * Seeded from BASE_TEMPLATE, whose types already hold LogPipe.
     */
    public static Builder builder() {
        return new Builder(BASE_TEMPLATE);
    }

    /**
     * Loads the appropriate service classes from the scope.
     */
    public static final ServiceSet load(ClassLoader scope) {
        try {
            // A null seed makes build lay the collected types over BASE_TEMPLATE.
            Builder b = new Builder(null);

            // getResources finds the manifest in every location on the loader's path, so providers
            // from all of them are merged into one set; with none found the result holds only
            // LogPipe.
            Enumeration<URL> resources = scope.getResources("META-INF/oracle.dbtools.plugin.api.di.providers");

            while (resources.hasMoreElements()) {
                URL resource = resources.nextElement();

                b.add(loadProviders(scope, resource));
            }

            return b.build();
        } catch (IOException e) {
            // An I/O failure while reading any manifest surfaces as DependencyInjectionException.
            throw DependencyInjectionException.ioError(e);
        }
    }

    public static final ServiceSet types(Class<?>... types) {
        return builder().add(types).build();
    }

    /**
     * Unlike types(Class...), this starts from an empty type list and no template; build then adds
     * LogPipe and applies BASE_TEMPLATE, so both factories end with LogPipe present.
     */
    public static final ServiceSet types(Iterable<Class<?>> types) {
        Builder b = new Builder(null);

        b.add(types);

        return b.build();
    }

    static ServiceSet base() {
        return ServiceSet.EMPTY;
    }

    static Injectors injectors() {
        return _INJECTORS;
    }

    /**
     * Returns null after a warning instead of throwing, so one manifest line naming an unloadable
     * class does not stop the rest from loading.
     */
    private static Class<?> load(ClassLoader scope, String typeName) {
        try {
            return scope.loadClass(typeName);
        } catch (ClassNotFoundException e) {
            FallbackLog.log().warning(e);
            return null;
        }
    }

    private static Set<Class<?>> loadProviders(ClassLoader scope, URL resource) throws IOException {
        FallbackLog.log().fine("Loading services from manifest: " + resource.toString());
        // LinkedHashSet keeps manifest order and drops a class listed twice.
        Set<Class<?>> classes = new LinkedHashSet<>();
        BufferedReader r = null;

        try {
            r = new BufferedReader(new InputStreamReader(resource.openStream(), "UTF-8"));

            // Each line is taken as one class name without trimming. Empty lines (the jar's
            // merged manifest ends with one) are skipped; lines that do not name a loadable class
            // are logged and skipped.
            for (String service = r.readLine(); service != null; service = r.readLine()) {
                Class<?> type = service.isEmpty() ? null : load(scope, service);

                if (type != null) {
                    classes.add(type);
                }
            }

            return classes;
        } finally {
            // Runs in finally, so the stream is closed even when reading throws.
            if (r != null) {
                r.close();
            }
        }
    }

    private static InjectorTemplate.Builder template(TypeReflections types) {
        return BASE_TEMPLATE.modify().types(types);
    }

    /**
     * Seeds the base reflections with LogPipe, so sets built from BASE_TEMPLATE start with it.
     */
    private static TypeReflections _BASE_TYPES = TypeReflections.builder().add(LogPipe.class).build();

    /**
     * Created once at class initialization, with the context class loader of whichever thread
     * triggers that initialization.
     */
    private static final Injectors _INJECTORS = new Injectors(Thread.currentThread().getContextClassLoader());

    /**
     * Static fields initialize in textual order, so _BASE_TYPES and _INJECTORS above are set
     * before this runs.
     */
    private static final InjectorTemplate BASE_TEMPLATE = _INJECTORS
        .template(_BASE_TYPES)
        .singletonAnnotation(Singleton.class, true)
        .singletonAnnotation(ApplicationScoped.class, true)
        .singletonAnnotation(RequestScoped.class, false)
        .singletonAnnotation(Provides.class, false)
        .build();

    private final InjectorTemplate template;

    /**
     * Must follow BASE_TEMPLATE because builder() reads it; base() hands this set to each new
     * Services.Builder.
     */
    private static final ServiceSet EMPTY = builder().build();

    public static class Builder {
        /**
         * With no existing template, template stays null and types start empty, and build then
         * derives the template from BASE_TEMPLATE; otherwise both start as modifiable builders of
         * the existing template and its types.
         */
        private Builder(InjectorTemplate existing) {
            this.template = (existing == null ? null : existing.modify());
            this.types = (existing == null ? TypeReflections.builder() : existing.types().modify());
        }

        public Builder add(Class<?> type) {
            this.types.add(type);

            return this;
        }

        public Builder add(Class<?>... types) {
            for (Class<?> type : types) {
                add(type);
            }

            return this;
        }

        public Builder add(Iterable<Class<?>> types) {
            for (Class<?> type : types) {
                add(type);
            }

            return this;
        }

        /**
         * Merges all types of another set's reflections in one call rather than class by class.
         */
        public Builder add(ServiceSet types) {
            this.types.add(types.types());
            return this;
        }

        public ServiceSet build() {
            // log is always a dependency
            this.types.add(LogPipe.class);

            TypeReflections types = this.types.build();
            // A builder seeded from a template keeps that template's settings and swaps in the new
            // types; one seeded with null takes BASE_TEMPLATE's settings.
            InjectorTemplate.Builder template = (this.template == null ? ServiceSet.template(types) : this.template.types(types));

            return new ServiceSet(template.build());
        }

        public Builder clear() {
            this.types.clear();
            return this;
        }

        public Builder ignore(Class<?> type) {
            this.types.ignore(type);
            return this;
        }

        public Builder ignore(Iterable<Class<?>> types) {
            for (Class<?> type : types) {
                ignore(type);
            }

            return this;
        }

        public boolean isEmpty() {
            return this.types.isEmpty();
        }

        public Builder remove(Class<?> type) {
            this.types.remove(type);
            return this;
        }

        private final TypeReflections.Builder types;
        private final InjectorTemplate.Builder template;
    }
}
