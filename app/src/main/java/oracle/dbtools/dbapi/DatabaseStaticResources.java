/*
 * Serves files from the "database-static" classpath folder for any request path that contains
 * /database/. For paths ending in ".json", doGet first adds a request attribute under
 * HttpResourceHandler.TEMPLATE_PARAMETERS holding the metadata catalog URI, the request URI and
 * the base URI. The request is then passed to a resource handler chosen by the prefix that ends
 * with "/database/". One handler is built for each distinct prefix and kept in
 * versionedHttpResources for later requests.
 */
package oracle.dbtools.dbapi;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.http.resources.HttpResourceHandler;
import oracle.dbtools.http.resources.HttpResources;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpServletRequestBuilder;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.BelongsTo;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.IntroducedSince;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.dbtools.plugin.api.servlet.VersionedPlugin;
import oracle.dbtools.plugin.api.servlet.VersionedPlugins;

@Provides
@Dispatches(@PathTemplate(value = "/database/:resourcePath*", overlaps = true))
@BelongsTo("ords-db-api")
@IntroducedSince("20.1.0")
public class DatabaseStaticResources extends HttpServletBase {
  @Inject
  DatabaseStaticResources(
      final ClassLoaderResources classLoaderResources,
      final HttpResources httpResources,
      final VersionedPlugins versionedPlugins,
      final HttpRequests requests) {
    // Resource lookups are rooted at the "database-static" folder of the class loader's resources.
    resources = ResourcesContainer.builder(classLoaderResources).base("database-static").build();
    this.httpResources = httpResources;
    this.versionedPlugins = versionedPlugins;
    this.requests = requests;
  }

  @Override
  protected void doGet(final HttpServletRequest request, final HttpServletResponse resp)
      throws ServletException, IOException {
    // Attributes are added to this builder rather than to the incoming request, and the built copy
    // is what gets serviced.
    final HttpServletRequestBuilder modified = requests.modify(request);

    // Edit JSON responses to include reference to ORDS metadata catalog
    if (request.getPathInfo().endsWith(JSON_SUFFIX)) {
      // The catalog URI depends on which versioned plugin the request maps to.
      final VersionedPlugin versionedPlugin = versionedPlugins.versionedPlugin(request);
      final Map<String, Object> params = new HashMap<>();

      params.put(
          METADATA_CATALOG_URI_TOKEN, versionedPlugin.metadataCatalogURI().toASCIIString());

      final UriRequest uri = UriRequest.uriRequest(request);
      params.put(SELF_URI_TOKEN, uri.getURI().toASCIIString());
      params.put(BASE_URI_TOKEN, uri.getBaseURI().toASCIIString());

      // Wraps the three values as a lookup under the TEMPLATE_PARAMETERS key; non-JSON requests
      // are serviced without this attribute.
      modified.addAttribute(
          HttpResourceHandler.TEMPLATE_PARAMETERS, Maps.asLookup(params));
    }

    httpResource(request).service(modified.build(), resp);
  }

  private String basePath(final HttpServletRequest request) {
    final UriRequest uri = UriRequest.uriRequest(request);
    // Keeps the path info up to and including the first "/database/". For "/v1/database/foo.json",
    // indexOf gives 3, and the result is "/v1" + "/database/" = "/v1/database/".
    final int pathTemplatePos = uri.getPathInfo().indexOf(DATABASE_RESOURCES);
    return uri.getPathInfo().substring(0, pathTemplatePos) + DATABASE_RESOURCES;
  }

  private HttpResourceHandler httpResource(final HttpServletRequest request) {
    final String basePath = basePath(request);

    // Builds a handler the first time a prefix is seen and reuses it afterwards, so each prefix
    // maps to exactly one handler rooted at that base path.
    if (!versionedHttpResources.containsKey(basePath)) {
      versionedHttpResources.put(
          basePath, httpResources.serve(resources).basePath(basePath).build());
    }

    return versionedHttpResources.get(basePath);
  }

  private final HttpResources httpResources;
  private final HttpRequests requests;
  private final Resources resources;
  /**
   * Keyed by the base path returned by basePath, so it holds one entry per distinct prefix seen.
   */
  private final Map<String, HttpResourceHandler> versionedHttpResources = new HashMap<>();
  private final VersionedPlugins versionedPlugins;
  static final String DATABASE_RESOURCES = "/database/";
  private static final long serialVersionUID = 8550798196740324582L;
  private static final String BASE_URI_TOKEN = "base-uri";
  private static final String JSON_SUFFIX = ".json";
  private static final String METADATA_CATALOG_URI_TOKEN = "metadata-catalog-uri";
  private static final String SELF_URI_TOKEN = "self-uri";
}
