package oracle.dataingest.metadata.model;

import java.util.List;

/**
 * A table's columns (in column order) and their enquoted names, and for a table to create, its
 * CREATE TABLE statement and the constraints to add after the copy.
 */
public class TableDetails {

    private final List<Column> columns;
    private final List<String> columnNames;
    private final String createTableDDL;
    private final List<TableConstraint> tableConstraints;

    public TableDetails(List<Column> columns, List<String> columnNames, String createTableDDL,
                        List<TableConstraint> tableConstraints) {
        this.columns = columns;
        this.columnNames = columnNames;
        this.createTableDDL = createTableDDL;
        this.tableConstraints = tableConstraints;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public List<String> getColumnNames() {
        return columnNames;
    }

    public String getCreateTableDDL() {
        return createTableDDL;
    }

    public List<TableConstraint> getTableConstraints() {
        return tableConstraints;
    }
}
