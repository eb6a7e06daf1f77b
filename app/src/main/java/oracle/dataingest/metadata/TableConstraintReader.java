package oracle.dataingest.metadata;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.dataingest.databaseutil.DataCopyDBUtils;
import oracle.dataingest.metadata.model.CloudDatabaseLink;
import oracle.dataingest.metadata.model.Column;
import oracle.dataingest.metadata.model.TableConstraint;
import oracle.dataingest.model.ADPDIRunTimeException;
import oracle.dataingest.model.SourceTargetColumnMapperObject;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;

/**
 * Reads the primary key and the NOT NULL constraints of a source table, locally or over a database
 * link, and returns them with column names translated through the column mapping.
 */
public class TableConstraintReader {


    /**
     * Returns the primary key first (type 1, only if it is enabled and has at least one column), then one type 2
     * constraint per NOT NULL column in the order of columns. The list is empty when neither kind
     * exists. This also sets the NOT NULL flags on the given Column objects, and any SQLException
     * is rethrown as ADPDIRunTimeException.
     */
    public List<TableConstraint> getTableConstraints(OracleConnection connection, TableColumnReader tableColumnReader, String owner, String tableName, List<Column> columns, List<SourceTargetColumnMapperObject> columnMappings, CloudDatabaseLink cloudDatabaseLink, Log ordsLogger) throws ADPDIRunTimeException {
        List<TableConstraint> tableConstraints = new ArrayList<>();
        String databaseLinkName = cloudDatabaseLink.getName();
        // A null or empty link name means the local dictionary views are queried.
        if (databaseLinkName != null && databaseLinkName.length() > 0) {
            // A database link is given, enquote its name
            //
            databaseLinkName = DataCopyDBUtils.EnquoteName(connection, databaseLinkName);
        }
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("select cons_cols.owner as schema_name, ")
                  .append(" cons_cols.table_name,")
                  .append(" cons_cols.column_name,")
                  .append(" cons_cols.position,")
                  .append(" constraints.status,")
                  .append(" constraints.validated,")
                  .append(" constraints.rely");
        // A database link cannot be a bind variable, so the enquoted name is appended to the
        // statement text.
        if (databaseLinkName != null && databaseLinkName.length() > 0) {
            // Query the dictionary views over the database link
            //
            sqlBuilder.append(" from sys.all_constraints@").append(databaseLinkName).append(" constraints,")
                      .append(" sys.all_cons_columns@").append(databaseLinkName).append(" cons_cols");
        } else {
            sqlBuilder.append(" from sys.all_constraints constraints,")
                      .append(" sys.all_cons_columns cons_cols");
        }
        // COLLATE BINARY makes every comparison exact and case-sensitive whatever the session
        // collation, so owner and tableName must match the dictionary case. Ordering by position
        // keeps the key columns in key order.
        sqlBuilder.append(" where")
                  .append(" constraints.constraint_type COLLATE BINARY = 'P' COLLATE BINARY")
                  .append(" and constraints.constraint_name COLLATE BINARY = cons_cols.constraint_name COLLATE BINARY")
                  .append(" and constraints.owner COLLATE BINARY = cons_cols.owner COLLATE BINARY")
                  .append(" and constraints.owner COLLATE BINARY = ? COLLATE BINARY")
                  .append(" and constraints.table_name COLLATE BINARY = ? COLLATE BINARY")
                  .append(" order by")
                  .append(" cons_cols.owner,")
                  .append(" cons_cols.table_name,")
                  .append(" cons_cols.position");
        String COLUMN_NAME = "column_name";
        OracleResultSet rs = null;
        try (OraclePreparedStatement stmt = (OraclePreparedStatement)connection.prepareStatement(sqlBuilder.toString())) {
            stmt.setString(1, owner);
            stmt.setString(2, tableName);
            rs = (OracleResultSet)stmt.executeQuery();
            String columnName, destColumnName;
            String keyStatus = null, keyValidated = null, keyRely = null;
            List<Column> keyColumns = new ArrayList<>();
            while(rs.next()) {
                keyStatus = rs.getString("status");
                keyValidated = rs.getString("validated");
                keyRely = rs.getString("rely");
                columnName = rs.getString(COLUMN_NAME);
                //
                // Enquote the column name from all_constraints if necessary so it matches
                // the column names read from the table.
                //
                columnName = DataCopyDBUtils.EnquoteName(connection, columnName);
                //
                // If the column mapping renames this column in the target database, get the new name
                //
                destColumnName = tableColumnReader.getTargetColumnNameFromColumnMapping(columnName, columnMappings, connection);
                //
                // Add the column name to the list of primary key columns
                //
                keyColumns.add(new Column(destColumnName));
            }
            //
            // If there is an enabled primary key constraint, add it to the list of constraints
            //
            if (keyColumns.size() > 0 && "ENABLED".equals(keyStatus)) {
                // There is a primary key constraint, record it (type 1 = primary key) with its VALIDATED and RELY state
                tableConstraints.add(new TableConstraint(TableConstraint.PRIMARY_KEY, keyColumns, "VALIDATED".equals(keyValidated), "RELY".equals(keyRely), connection));
            }

            // Read in the details for NOT NULL constraints
            //
            getTableNotNullConstraintDetails(connection, owner, tableName, databaseLinkName, columns, ordsLogger);
            //
            // Set up the NOT NULL constraints for all the not null columns
            //
            for (Column column: columns) {
                // This loop sees the flags that getTableNotNullConstraintDetails has just set, so
                // that call must stay before it.
                if (column.getIsNotNullConstraint()) {
                    // There is a not null constraint on this column in the source table

                    // If the VALIDATED or RELY value is missing, default to VALIDATED is true and RELY is false
                    //
                    List<Column> notNullColumn = new ArrayList<>();
                    // A null value means no constraint row supplied that attribute for this
                    // column.
                    Boolean validated = column.getIsValidated();
                    Boolean rely = column.getIsRely();
                    if (validated == null) {
                        validated = true;
                    }
                    if (rely == null) {
                        rely = false;
                    }
                    columnName = column.getName();
                    columnName = DataCopyDBUtils.EnquoteName(connection, columnName);
                    //
                    // If the column mapping renames this column in the target database, get the new name
                    //
                    destColumnName = tableColumnReader.getTargetColumnNameFromColumnMapping(columnName, columnMappings, connection);
                    notNullColumn.add(new Column(destColumnName));
                    // There is a not null constraint, record it (type 2 = not null)
                    //
                    tableConstraints.add(new TableConstraint(TableConstraint.NOT_NULL, notNullColumn, validated, rely, connection));
                }

            }
        } catch (SQLException se) {
            String errorMsg = "Data Ingest: SQL Exception occurred in TableConstraintReader, error message is " 
                              + se.getLocalizedMessage();
            ADPDIRunTimeException adpdiRunTimeException = new ADPDIRunTimeException(errorMsg, se, true);
            throw adpdiRunTimeException;
        } finally {
            // The statement is closed by try-with-resources, and the result set is closed here on
            // both success and failure.
            Closeables.close(rs);
        }
        return tableConstraints;
    }

    //
    // Mark the columns that have an enabled NOT NULL check constraint in the Column metadata,
    // together with their VALIDATED and RELY status.
    //
    private void getTableNotNullConstraintDetails (OracleConnection connection, String owner, String tableName, String databaseLinkName, 
                                                   List<Column> columns, Log ordsLogger) throws ADPDIRunTimeException {
        StringBuilder sqlBuilder = new StringBuilder();
        // Oracle stores NOT NULL constraints as check constraints whose condition text is the
        // column name followed by IS NOT NULL.
        sqlBuilder.append("select search_condition_vc, validated, rely");
        if (databaseLinkName != null && databaseLinkName.length() > 0) {
            // Query the dictionary view over the database link
            //
            sqlBuilder.append(" from SYS.ALL_CONSTRAINTS@").append(databaseLinkName);
        } else {
            sqlBuilder.append(" from SYS.ALL_CONSTRAINTS");
        }
        // Only enabled, non-invalid check constraints whose text ends in IS NOT NULL are read.
        sqlBuilder.append(" where owner COLLATE BINARY = ? COLLATE BINARY and")
                  .append(" table_name COLLATE BINARY = ? COLLATE BINARY and")
                  .append(" constraint_type COLLATE BINARY = 'C' COLLATE BINARY and")
                  .append(" status COLLATE BINARY = 'ENABLED' COLLATE BINARY and")
                  .append(" invalid is null and")
                  .append(" search_condition_vc COLLATE BINARY like '%IS NOT NULL' COLLATE BINARY");
        OracleResultSet rs = null;
        String SEARCH_CONDITION_VC = "search_condition_vc";
        String VALIDATED = "validated";
        String RELY = "rely";
        try (OraclePreparedStatement stmt = (OraclePreparedStatement)connection.prepareStatement(sqlBuilder.toString())) {
            stmt.setString(1, owner);
            stmt.setString(2, tableName);
            rs = (OracleResultSet)stmt.executeQuery();
            while(rs.next()) {
                String searchCondition = rs.getString(SEARCH_CONDITION_VC);
                String validated = rs.getString(VALIDATED);
                String rely = rs.getString(RELY);
                int isNotNullPosition = searchCondition.indexOf("IS NOT NULL");
                // The -1 drops the space before IS. Example: for "EMP_ID" IS NOT NULL, indexOf
                // returns 9 and substring(0, 8) yields "EMP_ID" with its quotes.
                String columnName = searchCondition.substring(0, isNotNullPosition-1);
                //
                // Add quotes if necessary
                //
                columnName = DataCopyDBUtils.EnquoteName(connection, columnName);
                // A name that matches no entry in columns is ignored.
                updateNotNullColumnConstraint(columnName, columns, validated, rely);
            }
        } catch (SQLException se) {
            String errorMsg = "Data Ingest: SQL Exception occurred in getTableNotNullConstraintDetails, error message is " 
                              + se.getLocalizedMessage();
            ADPDIRunTimeException adpdiRunTimeException = new ADPDIRunTimeException(errorMsg, se, true);
            throw adpdiRunTimeException;
        } finally {
            Closeables.close(rs);
        }
    }

    /**
     * Marks only the first column whose name equals columnName exactly, so both names must be in
     * the same enquoted form. Only the exact strings VALIDATED and RELY give true; null or any
     * other value gives false.
     */
    private void updateNotNullColumnConstraint(String columnName, List<Column> columns, String validated, String rely) {
        for (Column column: columns) {
            if (column.getName().equals(columnName)) {
                // Found the column, set the Column object to indicate that there is a not null constraint on it

                column.setIsNotNullConstraint(true);
                if (validated != null && validated.equals("VALIDATED")) {
                    column.setIsValidated(true);
                } else {
                    column.setIsValidated(false);
                }
                if (rely != null && rely.equals("RELY")) {
                    column.setIsRely(true);
                } else {
                    column.setIsRely(false);
                }
                break;                
            }
        }
    }
}
