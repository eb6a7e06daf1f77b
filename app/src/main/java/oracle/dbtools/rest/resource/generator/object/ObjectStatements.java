package oracle.dbtools.rest.resource.generator.object;

import javax.inject.Inject;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;

/**
 * The statements on a table or view. Each column's value is bound by the column's name, so
 * columns need names that are plain identifiers.
 */
@Provides
public class ObjectStatements {
    @Inject
    ObjectStatements(Statements stmts) {
        this.stmts = stmts;
    }

    /**
     * Inserts a row, every column bound by its name; the key columns are INOUT, so the call
     * returns them.
     */
    public JDBCTabularGeneratorMetadata insertItem(JDBCTabularGeneratorMetadata object) {
        Statement.Builder stmt = stmts.query().append("INSERT INTO " + object.table() + " (");
        StringBuilder values = new StringBuilder();
        for (String column : object.columns()) {
            String comma = values.length() == 0 ? "" : ", ";
            stmt.append(comma + quote(column)).parameter(column, null, object.keyFields().contains(column) ? "INOUT" : "IN");
            values.append(comma + ":" + column);
        }
        return object.withContent(new ResourceHandlerContent(stmt.append(") VALUES (" + values + ")").build()));
    }

    /**
     * Every row, in key order.
     */
    public JDBCTabularGeneratorMetadata queryItems(JDBCTabularGeneratorMetadata object) {
        return object.withContent(new ResourceHandlerContent(stmts.query().append("SELECT * FROM " + object.table()
                + (object.keyFields().isEmpty() ? "" : " ORDER BY " + columns(object, ", ", ""))).build()));
    }

    /**
     * The row whose key columns equal the binds of their names.
     */
    public JDBCTabularGeneratorMetadata queryItem(JDBCTabularGeneratorMetadata object) {
        return object.withContent(new ResourceHandlerContent(
                stmts.query().append("SELECT * FROM " + object.table() + " WHERE " + columns(object, " AND ", " = :")).build()));
    }

    public static String quote(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }

    /**
     * The key columns, each followed by bind, then its name when bind is not empty.
     */
    private static String columns(JDBCTabularGeneratorMetadata object, String separator, String bind) {
        StringBuilder b = new StringBuilder();
        for (String column : object.keyFields()) {
            b.append(b.length() == 0 ? "" : separator).append(quote(column)).append(bind.isEmpty() ? "" : bind + column);
        }
        return b.toString();
    }

    private final Statements stmts;
}
