package oracle.dataingest.metadata.model;

import java.util.List;
import java.util.stream.Collectors;

import oracle.dataingest.databaseutil.DataCopyDBUtils;
import oracle.jdbc.OracleConnection;

/**
 * A constraint to give a target table once its rows are copied: a primary key (type 1) or a NOT
 * NULL column (type 2), with its VALIDATE and RELY state. Column names are enquoted.
 */
public class TableConstraint {

    public static final int PRIMARY_KEY = 1;
    public static final int NOT_NULL = 2;

    private final int type;
    private final List<Column> columns;
    private final boolean validated;
    private final boolean rely;
    private final OracleConnection connection;

    public TableConstraint(int type, List<Column> columns, boolean validated, boolean rely, OracleConnection connection) {
        this.type = type;
        this.columns = columns;
        this.validated = validated;
        this.rely = rely;
        this.connection = connection;
    }

    public String getAlterTableAddConstraintDDL(String targetTableName) {
        String names = columns.stream().map(Column::getName).collect(Collectors.joining(", "));
        String state = (rely ? " RELY" : "") + (validated ? "" : " ENABLE NOVALIDATE");
        String table = DataCopyDBUtils.EnquoteName(connection, targetTableName);
        return type == PRIMARY_KEY ? "ALTER TABLE " + table + " ADD PRIMARY KEY (" + names + ")" + state
                : "ALTER TABLE " + table + " MODIFY (" + names + " NOT NULL" + state + ")";
    }
}
