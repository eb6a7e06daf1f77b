/*
 * Serves one resource per request. The request's decoded path info must begin with the base path,
 * and the rest of it is looked up in the resource set. The content type is guessed from the path.
 * The body is copied byte for byte, or, when a Function sits in the TEMPLATE_PARAMETERS attribute,
 * it is read as text, rendered as a template and written as UTF-8. Instances come from
 * HttpResources.Builder, which supplies the stream helper.
 */
package oracle.dbtools.http.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.tash.TashTemplate;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.io.IOStreams;

/**
 * Serves the resource at the request's path below the base path, 404 when there is none. When
 * the request has the attribute TEMPLATE_PARAMETERS (a lookup of values by name), the resource is
 * a TashTemplate and is sent rendered with those values.
 */
public final class HttpResourceHandler {
    HttpResourceHandler(Resources resources, String basePath, IOStreams streams) {
        this.resources = resources;
        this.basePath = basePath;
        this.streams = streams;
    }

    @SuppressWarnings("unchecked")
    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        final String path = UriRequest.uriRequest(request).getPathInfo();
        // Example: with base "/files/", the path "/files/css/a.css" looks up "css/a.css". A path
        // outside the base gives null, and so a 404.
        final Resource resource = path.startsWith(basePath) ? resources.get(path.substring(basePath.length())) : null;
        if (resource == null) {
            throw new ServletResponseException(404, ServletResponseException.USER_ERROR);
        }
        // The guess goes only by the file name's extension, and an unknown extension falls back to
        // a generic binary type.
        final String type = URLConnection.guessContentTypeFromName(path);
        response.setContentType(type == null ? "application/octet-stream" : type);
        final Object parameters = request.getAttribute(TEMPLATE_PARAMETERS);
        try (InputStream in = resource.inputStream()) {
            // Any other attribute value, null included, sends the raw bytes unrendered.
            if (parameters instanceof Function) {
                // This must come before getWriter, since under the servlet API the encoding set
                // after the writer is taken has no effect on it.
                response.setCharacterEncoding("UTF-8");
                response.getWriter().write(new TashTemplate(streams.asString(in), path).render((Function<String, ?>) parameters));
            } else {
                streams.copy(in, response.getOutputStream());
            }
        }
    }

    private final Resources resources;
    private final String basePath;
    private final IOStreams streams;

    public static final String TEMPLATE_PARAMETERS = HttpResourceHandler.class.getName() + ".TEMPLATE_PARAMETERS";
}
