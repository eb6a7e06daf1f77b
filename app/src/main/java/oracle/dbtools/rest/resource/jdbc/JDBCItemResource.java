package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.resource.ResourceIdentifiers;

/**
 * Writes a row as a JSON object: its columns, named in lower case (or as the resource bundle names
 * them), with numbers and booleans as such and other values as text; with metadata, its links.
 */
public class JDBCItemResource {
    JDBCItemResource(Builder settings) {
        this.settings = settings;
    }

    /**
     * The first row, or 404 when there is none.
     */
    public void generate(HttpServletRequest request, HttpServletResponse response, ResultSet rs) throws SQLException, IOException {
        if (!rs.next()) {
            throw new ServletResponseException(404, ServletResponseException.USER_ERROR);
        }
        item(writer(response), rs, UriRequest.uriRequest(request).getRequestURL().toString());
    }

    JSONWriter writer(HttpServletResponse response) throws IOException {
        response.setContentType(ContentTypes.JSON.toString());
        return settings.streams.jsonWriter(response.getWriter());
    }

    /**
     * The row's key values as a path segment, or null when there are no key fields.
     */
    String location(ResultSet rs) throws SQLException {
        if (settings.keyFields.isEmpty()) {
            return null;
        }
        List<Object> values = new ArrayList<>();
        for (String field : settings.keyFields) {
            values.add(rs.getObject(field));
        }
        return settings.ids.encode(values);
    }

    void item(JSONWriter json, ResultSet rs, String self) throws SQLException {
        json.startObject();
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            String column = md.getColumnLabel(i);
            if (settings.ignoreFields.contains(column) || !settings.includeKeyFields && settings.keyFields.contains(column)) {
                continue;
            }
            ResourceBundle names = settings.resourceBundle;
            json.propertyName(names != null && names.containsKey(column) ? names.getString(column) : column.toLowerCase(Locale.ROOT));
            Object value = rs.getObject(i);
            json.value(value == null || value instanceof Number || value instanceof Boolean ? value : rs.getString(i));
        }
        if (settings.hasMetadata) {
            json.propertyName("links");
            json.startArray();
            link(json, "self", self);
            link(json, "edit", settings.editable ? self : null);
            link(json, "describedby", settings.describedBy);
            json.endArray();
        }
        json.endObject();
    }

    /**
     * Writes {"rel": rel, "href": href} when there is an href.
     */
    static void link(JSONWriter json, String rel, String href) {
        if (href != null) {
            json.startObject();
            json.property("rel", rel);
            json.property("href", href);
            json.endObject();
        }
    }

    final Builder settings;

    /**
     * The settings of the resources it builds: by default not editable, with links, every column
     * and no key fields.
     */
    public static class Builder {
        Builder(ResourceIdentifiers ids, JSONStreams streams) {
            this.ids = ids;
            this.streams = streams;
        }

        public Builder editable(boolean editable) {
            this.editable = editable;
            return this;
        }

        /**
         * The most rows a page of a collection holds.
         */
        public Builder pageSize(int pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        public Builder describedBy(String describedBy) {
            this.describedBy = describedBy;
            return this;
        }

        public Builder resourceBundle(ResourceBundle resourceBundle) {
            this.resourceBundle = resourceBundle;
            return this;
        }

        /**
         * Whether items and collections have links.
         */
        public Builder hasMetadata(boolean hasMetadata) {
            this.hasMetadata = hasMetadata;
            return this;
        }

        public Builder ignoreFields(Collection<String> ignoreFields) {
            this.ignoreFields = ignoreFields;
            return this;
        }

        public Builder includeKeyFields(boolean includeKeyFields) {
            this.includeKeyFields = includeKeyFields;
            return this;
        }

        /**
         * The columns, in order, whose values identify a row.
         */
        public Builder keyFields(Set<String> keyFields) {
            this.keyFields = keyFields;
            return this;
        }

        public JDBCItemResource build() {
            return new JDBCItemResource(this);
        }

        final ResourceIdentifiers ids;
        final JSONStreams streams;
        boolean editable;
        int pageSize = Integer.MAX_VALUE;
        String describedBy;
        ResourceBundle resourceBundle;
        boolean hasMetadata = true;
        Collection<String> ignoreFields = Set.of();
        boolean includeKeyFields = true;
        Set<String> keyFields = Set.of();
    }
}
