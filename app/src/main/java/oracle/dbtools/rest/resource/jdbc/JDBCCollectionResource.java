/*
 * Streams one page of a query's rows as a JSON collection, reusing the item writer, key location
 * and link helpers of JDBCItemResource. It skips rows up to the offset and writes rows until the
 * limit. It then reads one row past the page to learn whether more rows exist, and that flag
 * drives both hasMore and the next link.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.rest.resource.ResourceIdentifiers;

/**
 * Writes a page of rows: {"items": [...], "hasMore", "limit", "offset", "count", "links"}, each
 * item with its link below the collection's URL when there are key fields.
 */
public class JDBCCollectionResource extends JDBCItemResource {
    JDBCCollectionResource(Builder settings) {
        super(settings);
    }

    /**
     * The rows after the state's offset, as many as its limit but at least one and at most the
     * page size.
     */
    public void generate(HttpServletRequest request, HttpServletResponse response, ResultSet rs, PaginationState state)
            throws SQLException, IOException {
        // For example, a requested limit of 500 with a page size of 25 gives 25, and a limit of 0
        // or less gives 1.
        int limit = Math.max(1, Math.min(state.limit(), settings.pageSize));
        boolean more = true;
        // If the result has fewer rows than the offset, more becomes false, so the page is empty
        // and hasMore is false.
        for (int i = 0; i < state.offset() && more; i++) {
            more = rs.next();
        }
        UriRequest uri = UriRequest.uriRequest(request);
        JSONWriter json = writer(response);
        json.startObject();
        json.propertyName("items");
        json.startArray();
        int count = 0;
        // rs.next() runs before the count test, so one extra row is read after a full page. With
        // limit 2 and 3 rows, the third call finds a row, the loop stops at count 2 and more stays
        // true. With only 2 rows, the third call returns false.
        while (more && (more = rs.next()) && count < limit) {
            String location = location(rs);
            item(json, rs, location == null ? null : uri.resolveLocation(location));
            count++;
        }
        json.endArray();
        field(json, "hasMore", more);
        field(json, "limit", limit);
        field(json, "offset", state.offset());
        field(json, "count", count);
        if (settings.hasMetadata) {
            json.propertyName("links");
            json.startArray();
            link(json, "self", uri.toString());
            link(json, "describedby", settings.describedBy);
            // With offset 10 and limit 25, the previous page starts at 0 rather than -15.
            link(json, "prev", state.offset() > 0 ? page(uri, Math.max(0, state.offset() - limit), limit) : null);
            // The next page starts right after this one, for example at offset 25 when offset is 0
            // and limit is 25.
            link(json, "next", more ? page(uri, state.offset() + limit, limit) : null);
            json.endArray();
        }
        json.endObject();
    }

    private static void field(JSONWriter json, String name, Object value) {
        json.propertyName(name);
        json.value(value);
    }

    private static String page(UriRequest uri, int offset, int limit) {
        return uri.modify().setParameter("offset", String.valueOf(offset)).setParameter("limit", String.valueOf(limit)).build().toString();
    }

    public static class Builder extends JDBCItemResource.Builder {
        Builder(ResourceIdentifiers ids, JSONStreams streams) {
            super(ids, streams);
        }

        @Override
        public JDBCCollectionResource build() {
            return new JDBCCollectionResource(this);
        }
    }
}
