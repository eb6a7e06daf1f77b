/*
 * Formats SQL text sent in a POST body and returns the formatted text as plain text, with
 * identifier case set to upper. The servlet keeps no shared state; each request builds its own
 * Format instance and options map, so concurrent requests do not interact.
 */
package oracle.dbtools.sdw;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.app.Format;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;

/**
 * Formats SQL.
 */

@Dispatches({ @PathTemplate(value = "/_sdw/_services/formatter/", requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules") })

@EnabledBy(value = "feature.sdw")

@Provides

@Priority(value = 5)

public class SDWFormatter extends HttpServlet {

    private final static long serialVersionUID = 3243217266175217841L;

    @Inject
    SDWFormatter() {
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        // The whole request body is read into memory as one string before any formatting starts.
        String rawInput = StreamCopy.string(req.getInputStream());

        Format formatter = new Format();

        Map<String, Object> options = new HashMap<String, Object>();
        options.put("idCase", Format.Case.UPPER);

        // The options are applied before format runs, so the upper-case identifier setting takes
        // effect for this call.
        formatter.setOptions(options);

        String formattedInput = formatter.format(rawInput);

        try {
            // The content type is set before getWriter so that the writer uses the charset of that
            // type.
            resp.setContentType(ContentTypes.TEXT.toString());
            resp.getWriter().append(formattedInput);
            resp.flushBuffer();
        } catch (IOException e) {
            // A failure while writing the response is reported as an internal server error.
            throw new InternalServerException(e);
        }

    }
}
