package oracle.dbtools.common.resources;

import oracle.dbtools.common.reflect.ClassLoaderResources;

/**
 * The resources of a class loader below a base folder.
 */
public final class ResourcesContainer {
    private ResourcesContainer() {
    }

    public static Builder builder(ClassLoaderResources resources) {
        return new Builder(resources);
    }

    public static final class Builder {
        private Builder(ClassLoaderResources resources) {
            this.resources = resources;
        }

        /**
         * The folder that paths are relative to, such as "db/" or "db"; none by default.
         */
        public Builder base(String base) {
            this.base = base.isEmpty() || base.endsWith("/") ? base : base + "/";
            return this;
        }

        public Resources build() {
            final String folder = base;
            return path -> resources.get(folder + (path.startsWith("/") ? path.substring(1) : path));
        }

        private final ClassLoaderResources resources;
        private String base = "";
    }
}
