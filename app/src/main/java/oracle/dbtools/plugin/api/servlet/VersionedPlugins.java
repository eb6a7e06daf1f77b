package oracle.dbtools.plugin.api.servlet;

import java.net.URI;

import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The plugin version that serves a request: the services below its context path, whose metadata
 * catalog is at metadata-catalog/ there.
 */
@Provides
@Singleton
public class VersionedPlugins {
    public VersionedPlugin versionedPlugin(HttpServletRequest request) {
        final URI catalog = UriRequest.uriRequest(request).getBaseURI().resolve("metadata-catalog/");
        return () -> catalog;
    }
}
