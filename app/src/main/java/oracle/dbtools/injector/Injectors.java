package oracle.dbtools.injector;

import java.lang.annotation.Annotation;
import java.util.List;

import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Creates injector templates and root injectors for the types of one class loader.
 */
public class Injectors {
    public Injectors(ClassLoader loader) {
        this.loader = loader;
    }

    public InjectorTemplate.Builder template(TypeReflections types) {
        return new InjectorTemplate.Builder().types(types);
    }

    /**
     * @param scopes the annotations whose singletons live in the new root scope
     */
    public Injector.Builder builder(String scopeName, List<Class<? extends Annotation>> scopes) {
        return new Injector.Builder(null, scopeName, scopes);
    }

    @Override
    public String toString() {
        return "Injectors [" + loader + "]";
    }

    private final ClassLoader loader;
}
