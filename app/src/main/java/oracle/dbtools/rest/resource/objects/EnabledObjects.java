/*
 * Routes requests for a REST-enabled table or view to a resource generator. service resolves the
 * route's schema and object aliases into metadata through object, picks the item, create or
 * collection generator, and forwards the request to it. The choice depends on whether an id is
 * present and on the method. object finds the enabled object with a query on ORDS_METADATA, then
 * reads its columns and primary key order from JDBC database metadata. For item requests the
 * route's attributes are replaced by the key values, because the generator's statement binds
 * request attributes by name.
 */
package oracle.dbtools.rest.resource.objects;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.rest.resource.ResourceIdentifiers;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.generator.object.ObjectStatements;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;

/**
 * The tables and views that the request's pool has REST-enabled: ORDS_METADATA.ENABLED_SCHEMAS
 * and ENABLED_OBJECTS give each under {@code /<schema alias>/<object alias>/}. GET of that URL
 * gives a page of its rows, POST of a JSON object inserts a row and answers 201 with the row's
 * location, and GET of {@code .../<key values>} gives the row of that primary key; each through
 * the ResourceGenerator of that name. Any other path, and an object that is not enabled, is not
 * found. The other services' paths come first.
 */
@Provides
@Priority(ring = 1)
@Dispatches({ @PathTemplate(value = "/:schema/:object/", methods = { "GET", "POST" }, overlaps = true),
        @PathTemplate(value = "/:schema/:object/:id", methods = "GET", overlaps = true) })
public class EnabledObjects extends HttpServlet {
    private static final long serialVersionUID = 1L;

    // The connection is optional. Without one, object returns null, so every request answers 404.
    @Inject
    EnabledObjects(@Optional Connection conn, Statements stmts, JDBCStatements jdbc, ObjectStatements objects, ResourceIdentifiers ids) {
        this.conn = conn;
        this.stmts = stmts;
        this.jdbc = jdbc;
        this.objects = objects;
        this.ids = ids;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The :schema and :object segments of the matched template arrive as request attributes of
        // those names.
        JDBCTabularGeneratorMetadata object = object((String) req.getAttribute("schema"), (String) req.getAttribute("object"));
        // An unknown alias pair, or one whose lookup fails, gets the same 404 as a path that
        // matches nothing.
        if (object == null) {
            throw new ServletResponseException(404, ServletResponseException.USER_ERROR);
        }
        ResourceGeneratorMetadata metadata;
        String generator;
        if (req.getAttribute("id") != null) {
            // the segment as sent, as a key value may hold an encoded comma
            String uri = UriRequest.uriRequest(req).getRequestURI();
            // Decoding must yield exactly one value per key column, so a two-column key needs a
            // segment that decodes to two values. An object with no primary key has zero key
            // fields, so any id that decodes to one or more values is not found.
            List<String> key = ids.decode(uri.substring(uri.lastIndexOf('/') + 1));
            if (key.size() != object.keyFields().size()) {
                throw new ServletResponseException(404, ServletResponseException.USER_ERROR);
            }
            // the statement binds the request's attributes by name: the key values only, not the route's
            for (String name : new String[] { "schema", "object", "id" }) {
                req.removeAttribute(name);
            }
            // keyFields follows KEY_SEQ order and remove(0) takes the decoded values front to
            // back, so the first value binds the first key column.
            for (String field : object.keyFields()) {
                req.setAttribute(field, key.remove(0));
            }
            metadata = objects.queryItem(object);
            generator = "json/query;type=item";
        } else if ("POST".equals(req.getMethod())) {
            // Create gets the bare object metadata, with no content set.
            metadata = object;
            generator = "object/action;type=create";
        } else {
            metadata = objects.queryItems(object);
            generator = "json/query;type=collection";
        }
        // The generator is looked up by qualified name among the request's services, so each
        // string must match a registered ResourceGenerator name exactly.
        ServletRequests.getInstance().services(req).acquire(TypeQualifier.named(ResourceGenerator.class, generator))
                .service(metadata, req, new HttpServletResponseWrapper(resp) {
                    @Override
                    public void setHeader(String name, String value) {
                        // The generator signals the new row's URL through an internal forward
                        // header. Renaming that header to Location is what gives the POST's 201
                        // answer its location.
                        super.setHeader(InternalHeaders.FORWARD.matches(name) ? "Location" : name, value);
                    }
                });
    }

    /**
     * The enabled object of those aliases, or null when there is none or the pool cannot read
     * what is enabled.
     */
    private JDBCTabularGeneratorMetadata object(String schema, String alias) {
        if (conn == null) {
            return null;
        }
        String owner;
        String name;
        boolean table;
        // The query matches the schema alias against S.PATTERN and the object alias against
        // O.OBJECT_ALIAS. Only the first row returned is used.
        try (BindableQuery find = jdbc.query(conn, stmts.query().append("SELECT O.PARSING_SCHEMA, O.OBJECT_NAME, O.OBJECT_TYPE"
                + " FROM ORDS_METADATA.ENABLED_SCHEMAS S JOIN ORDS_METADATA.ENABLED_OBJECTS O ON O.PARSING_SCHEMA = S.PARSING_SCHEMA"
                + " WHERE S.PATTERN = :schema AND O.OBJECT_ALIAS = :alias").build())) {
            find.bind(Map.of("schema", schema, "alias", alias));
            try (ResultSet rs = find.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                owner = rs.getString(1);
                name = rs.getString(2);
                // Anything but TABLE, such as a view, becomes a non-editable object.
                table = "TABLE".equals(rs.getString(3));
            }
        } catch (SQLException e) {
            // A failure of the lookup itself is treated as nothing enabled, which service reports
            // as 404. Failures while reading the dictionary below are raised instead.
            return null;
        }
        try {
            DatabaseMetaData md = conn.getMetaData();
            List<String> columns = new ArrayList<>();
            // A null catalog and null column pattern ask for every column of that owner and name,
            // in ordinal position, as JDBC orders getColumns.
            try (ResultSet rs = md.getColumns(null, owner, name, null)) {
                while (rs.next()) {
                    columns.add(rs.getString("COLUMN_NAME"));
                }
            }
            // JDBC orders getPrimaryKeys rows by column name, so the TreeMap keyed by KEY_SEQ
            // restores key order. For example, EMP_ID at 2 and DEPT_ID at 1 give DEPT_ID, EMP_ID.
            Map<Integer, String> keys = new TreeMap<>();
            try (ResultSet rs = md.getPrimaryKeys(null, owner, name)) {
                while (rs.next()) {
                    keys.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
                }
            }
            Set<String> keyFields = new LinkedHashSet<>(keys.values());
            // No columns means the object is not visible through this connection's metadata, which
            // service also reports as 404. A view without a primary key gets an empty key set.
            return columns.isEmpty() ? null
                    : new JDBCTabularGeneratorMetadata(ObjectStatements.quote(owner) + "." + ObjectStatements.quote(name), columns, keyFields, table);
        } catch (SQLException e) {
            // Metadata failures go through the shared generator error handling rather than
            // becoming a 404.
            throw ResourceGeneratorErrors.getInstance().handle(e);
        }
    }

    private final Connection conn;
    private final Statements stmts;
    private final JDBCStatements jdbc;
    private final ObjectStatements objects;
    private final ResourceIdentifiers ids;
}
