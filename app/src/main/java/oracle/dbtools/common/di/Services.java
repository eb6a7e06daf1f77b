/*
 * Runs a dependency injection scope: a Services object wraps an Injector built from a ServiceSet's
 * template, hands out service instances and turns InjectorException into
 * DependencyInjectionException. Services.Builder gathers the parts first: a root injector builder
 * named Root, the explicit ServiceSet (the base set unless replaced), extra classes to add,
 * classes to ignore, and preset instances passed straight to the injector. build merges these into
 * one ServiceSet, builds the injector from its template, and the constructor binds Dependencies,
 * Factory and InstanceLocator to an inner adapter. extend and modify start new builders from a
 * built scope, and close shuts its injector.
 */
package oracle.dbtools.common.di;

import java.io.Closeable;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Singleton;

import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.injector.Injector;
import oracle.dbtools.injector.InjectorException;
import oracle.dbtools.injector.InjectorTemplate;
import oracle.dbtools.plugin.api.di.Annotations;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.types.TypeLocator;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflection;

public class Services implements TypeLocator, Dependencies, Factory, Closeable {
    private Services(ServiceSet services, Injector injector) {
        this.services = services;

        // Passes the inner SelfServices adapter, not this, so injected code gets only the
        // Dependencies, Factory and InstanceLocator methods and cannot close or rebuild the
        // scope. The field initializer for self runs before this constructor body, so self is
        // already set here.
        this.injector = injector.modify()
            .set(Dependencies.class, self)
            .set(Factory.class, self)
            .set(InstanceLocator.class, self)
            .build();
    }

    /**
     * Resolves a single instance through the injector's selection; any InjectorException is
     * rethrown as DependencyInjectionException.
     */
    public <T> T acquire(Class<T> service) {
        try {
            return this.injector.select(service).get();
        } catch (InjectorException e) {
            throw DependencyInjectionException.convert(e);
        }
    }

    public <T> T acquire(TypeQualifier<T> service) {
        try {
            return this.injector.select(service).get();
        } catch (InjectorException e) {
            throw DependencyInjectionException.convert(e);
        }
    }

    /**
     * With ignoreMissingDependencies false the injector's selection is returned directly, and the
     * try covers only the select call, so exceptions raised later while the caller iterates are
     * not converted here. With true, every instance is created now and collected into a list.
     */
    public <T> Iterable<T> acquireAll(TypeQualifier<T> service, boolean ignoreMissingDependencies) {
        try {
            if (!ignoreMissingDependencies) {
                return this.injector.select(service);
            }
            // A provider that lacks a dependency, directly or through its own dependencies, is
            // skipped; any other failure to create one still fails.
            List<T> provided = new ArrayList<>();
            for (Iterator<T> all = this.injector.select(service).iterator(); all.hasNext();) {
                try {
                    provided.add(all.next());
                } catch (InjectorException e) {
                    // Matched by message prefix: for providers A, B and C where B lacks a
                    // dependency, the list holds the instances from A and C. Rethrown errors reach
                    // the outer catch and are converted.
                    if (!e.getMessage().startsWith(Injector.MISSING_DEPENDENCY)) {
                        throw e;
                    }
                }
            }
            return provided;
        } catch (InjectorException e) {
            throw DependencyInjectionException.convert(e);
        }
    }

    @Override
    public boolean canProvide(TypeQualifier<?> service) {
        try {
            return this.injector.canProvide(service);
        } catch (InjectorException e) {
            throw DependencyInjectionException.convert(e);
        }
    }

    @Override
    public void close() throws IOException {
        this.injector.close();
    }

    /**
     * extend and modify both carry this scope's ServiceSet into the new builder; they differ only
     * in whether the injector builder comes from Injector.extend or Injector.modify.
     */
    public Builder extend() {
        return new Builder(this.injector.extend(), this.services);
    }

    public boolean isClosed() {
        return this.injector.isClosed();
    }

    public Builder modify() {
        return new Builder(this.injector.modify(), this.services);
    }

    public String name() {
        return this.injector.name();
    }

    @Override
    public <T> T newInstance(Class<T> type) {
        try {
            return this.injector.newInstance(type);
        } catch (InjectorException e) {
            throw DependencyInjectionException.convert(e);
        }
    }

    @Override
    public Iterable<Class<?>> providers(Class<?> type) {
        return this.injector.providers(type);
    }

    public Iterable<Class<?>> providers(TypeQualifier<?> typeQualifier) {
        return this.injector.providers(typeQualifier);
    }

    @Override
    public <T> Iterable<Instances.QualifiedInstance<T>> qualifiedInstances(Class<T> type) {
        return this.injector.qualifiedInstances(type);
    }

    public <T> Set<TypeReflection<? extends T>> selectType(TypeQualifier<T> service) {
        return this.injector.selectType(service);
    }

    @Override
    public String toString() {
        return name();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * select goes straight to the injector with no exception conversion, while the other methods
     * go through the Services methods, so canProvide and newInstance called by injected code throw
     * DependencyInjectionException.
     */
    private class SelfServices implements Dependencies, Factory, InstanceLocator {
        @Override
        public <T> InstanceProvider<T> select(TypeQualifier<T> qualifier) {
            return injector.select(qualifier);
        }

        @Override
        public boolean canProvide(TypeQualifier<?> service) {
            return Services.this.canProvide(service);
        }

        @Override
        public <T> T newInstance(Class<T> type) {
            return Services.this.newInstance(type);
        }

        @Override
        public Iterable<Class<?>> providers(Class<?> type) {
            return Services.this.providers(type);
        }

        public Iterable<Class<?>> providers(TypeQualifier<?> typeQualifier) {
            return Services.this.providers(typeQualifier);
        }

        @Override
        public <T> Iterable<Instances.QualifiedInstance<T>> qualifiedInstances(Class<T> type) {
            return Services.this.qualifiedInstances(type);
        }

        @Override
        public String toString() {
            return Services.this.toString();
        }
    }

    private final Injector injector;
    private final ServiceSet services;
    /**
     * A single adapter per scope, bound under three interfaces by the constructor.
     */
    private final SelfServices self = new SelfServices();

    /**
     * Holds the fully qualified name of Services, for use as an attribute key.
     */
    public static final String SERVICES_ATTRIBUTE = Services.class.getName();
    /**
     * A fresh Services.Builder creates its injector builder with this name and the two annotations
     * in ROOT_SCOPES.
     */
    private static final String ROOT_SCOPE = "Root";
    private static final List<Class<? extends Annotation>> ROOT_SCOPES = Arrays.asList(
        ApplicationScoped.class,
        Singleton.class
        );

    public static class Builder implements InstanceLocator {
        /**
         * Starts from the shared Injectors and ServiceSet.base(), the set built from BASE_TEMPLATE
         * that holds LogPipe.
         */
        private Builder() {
            this(ServiceSet.injectors().builder(ROOT_SCOPE, ROOT_SCOPES), ServiceSet.base());
        }

        private Builder(Injector.Builder injector, ServiceSet services) {
            this.injector = injector;
            this.explicitServices = services;
            this.extraServices = new LinkedHashSet<>();
            this.ignored = new LinkedHashSet<>();
        }

        /**
         * The class is only recorded here; it joins the service set when services() runs during
         * build.
         */
        public Builder add(Class<?> service) {
            this.extraServices.add(service);
            return this;
        }

        public Builder add(Class<?> type, Object impl) {
            return add(TypeQualifier.provides(type), impl);
        }

        public Builder add(Iterable<Class<?>> services) {
            for (Class<?> service : services) {
                add(service);
            }

            return this;
        }

        /**
         * Unlike add(Class), the instance goes straight to the injector builder instead of into
         * the ServiceSet.
         */
        public Builder add(TypeQualifier<?> provides, Object impl) {
            this.injector.add(provides, impl);
            return this;
        }

        /**
         * Annotations.instance() is bound on each build. The ServiceSet from services() supplies
         * the template the injector is built with, and the Services constructor then adds the self
         * bindings.
         */
        public Services build() {
            set(Annotations.class, Annotations.instance());

            ServiceSet services = services();
            InjectorTemplate template = services.template();
            Injector injector = this.injector.template(template)
                .build();
            return new Services(services, injector);
        }

        /**
         * Names the injector builder and then builds, so the name stays on this builder for later
         * builds.
         */
        public Services build(String scopeName) throws CyclicDependencyException {
            return name(scopeName).build();
        }

        public Builder ignore(Class<?> serviceType) {
            this.ignored.add(serviceType);
            return this;
        }

        /**
         * Replaces, rather than merges with, the explicit set, and fails with noProvidersFound
         * when the loaded set reports itself empty.
         */
        public Builder load(ClassLoader scope) {
            ServiceSet services = ServiceSet.load(scope);

            if (services.isEmpty()) {
                throw DependencyInjectionException.noProvidersFound();
            }

            return services(services);
        }

        public Builder name(String name) {
            this.injector.name(name);
            return this;
        }

        public Builder named(Map<String, Object> namedAttributes) {
            this.injector.named(namedAttributes);
            return this;
        }

        public Builder onClose(Runnable onClose) {
            this.injector.onClose(onClose);
            return this;
        }

        public <T> InstanceProvider<T> select(TypeQualifier<T> qualifier) {
            return this.injector.select(qualifier);
        }

        public ServiceSet services() {
            // Reuses the explicit set as is when nothing was added or ignored and it already holds
            // LogPipe, so no new template is built.
            if (this.extraServices.isEmpty() && this.ignored.isEmpty() && hasLogPipe(this.explicitServices)) {
                return this.explicitServices;
            }

            // add log pipe service whenever other services are used
            this.extraServices.add(LogPipe.class);

            // Extras are added before ignores apply: explicit {LogPipe, A} with add(B) and
            // ignore(A) builds from the explicit template with B and LogPipe added and A ignored.
            // LogPipe stays in extraServices afterwards, so later calls never take the shortcut
            // above.
            return this.explicitServices.modify()
                .add(this.extraServices)
                .ignore(this.ignored)
                .build();
        }

        /**
         * Replaces the explicit set; classes passed to add and ignore still apply on top of it
         * when services() runs.
         */
        public Builder services(ServiceSet services) {
            this.explicitServices = services;
            return this;
        }

        public Builder set(Class<?> provides, Object impl) {
            return set(TypeQualifier.provides(provides), impl);
        }

        public Builder set(TypeQualifier<?> provides, Object impl) {
            this.injector.set(provides, impl);
            return this;
        }

        /**
         * Checked through the set's TypeReflections, so a LogPipe entry from any source counts.
         */
        private boolean hasLogPipe(ServiceSet services) {
            return services.contains(LogPipe.class);
        }

        /**
         * The null initializer runs before the constructor body, which always assigns the set
         * passed in.
         */
        private ServiceSet explicitServices = null;
        private final Set<Class<?>> extraServices;
        private final Set<Class<?>> ignored;
        private final Injector.Builder injector;
    }
}
