package oracle.dbtools.plugin.api.servlet;

import java.net.URI;

/**
 * The services that answer a request, as one version of the plugin API offers them.
 */
public interface VersionedPlugin {
    /**
     * Where the metadata catalog describing these services is.
     */
    URI metadataCatalogURI();
}
