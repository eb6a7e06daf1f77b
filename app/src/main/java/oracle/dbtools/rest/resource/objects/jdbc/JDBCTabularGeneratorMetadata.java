package oracle.dbtools.rest.resource.objects.jdbc;

import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.rest.resource.generator.json.JDBCResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;

/**
 * A table or view: its quoted, schema-qualified name, its columns and the columns of its primary
 * key, in order; and the statement a generator runs on it, once one is chosen.
 */
public record JDBCTabularGeneratorMetadata(String table, List<String> columns, Set<String> keyFields, boolean editable,
        ResourceHandlerContent content, Pagination.Settings pagination, String describedBy, ResourceBundle resourceBundle,
        boolean hasMetadata, Collection<String> ignoredFields, boolean includeKeyFields) implements JDBCResourceGeneratorMetadata {
    /**
     * The object with no statement yet, paged by 25 rows, with links and every column.
     */
    public JDBCTabularGeneratorMetadata(String table, List<String> columns, Set<String> keyFields, boolean editable) {
        this(table, columns, keyFields, editable, null, new Pagination.Settings(25), null, null, true, Set.of(), true);
    }

    @Override
    public JDBCTabularGeneratorMetadata withContent(ResourceHandlerContent content) {
        return new JDBCTabularGeneratorMetadata(table, columns, keyFields, editable, content, pagination, describedBy, resourceBundle,
                hasMetadata, ignoredFields, includeKeyFields);
    }
}
