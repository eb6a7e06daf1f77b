package oracle.dbtools.common.reflect;

import java.net.URL;

import javax.inject.Singleton;

import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The resources of the class loader that loaded the application's classes.
 */
@Provides
@Singleton
public class ClassLoaderResources {
    ClassLoaderResources() {
        this(ClassLoaderResources.class.getClassLoader());
    }

    public ClassLoaderResources(ClassLoader loader) {
        this.loader = loader;
    }

    /**
     * The resource at the path (no leading slash), or null when there is none.
     */
    public Resource get(String path) {
        final URL url = path.isEmpty() || path.endsWith("/") ? null : loader.getResource(path);
        return url == null ? null : url::openStream;
    }

    private final ClassLoader loader;
}
