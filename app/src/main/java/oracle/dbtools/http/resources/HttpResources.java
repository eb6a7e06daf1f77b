/*
 * Hands out builders for resource handlers. Every handler built shares this singleton's injected
 * stream helper, while each builder carries its own resource set and base path.
 */
package oracle.dbtools.http.resources;

import javax.inject.Inject;
import javax.inject.Singleton;

import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.io.IOStreams;

/**
 * Makes handlers that serve resources over HTTP.
 */
@Provides
@Singleton
public class HttpResources {
    @Inject
    HttpResources(IOStreams streams) {
        this.streams = streams;
    }

    /**
     * Each call starts a fresh builder, so base paths set for different handlers never mix.
     */
    public Builder serve(Resources resources) {
        return new Builder(resources);
    }

    public final class Builder {
        private Builder(Resources resources) {
            this.resources = resources;
        }

        /**
         * The request path that the resources' paths are below, such as "/files/".
         */
        public Builder basePath(String basePath) {
            this.basePath = basePath;
            return this;
        }

        public HttpResourceHandler build() {
            return new HttpResourceHandler(resources, basePath, streams);
        }

        private final Resources resources;
        /**
         * Path info starts with "/", so with this default "/a.css" looks up "a.css".
         */
        private String basePath = "/";
    }

    private final IOStreams streams;
}
