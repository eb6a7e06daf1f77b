/*
 * Turns dictionary rows into Column objects in column_id order. A source table is read from
 * ALL_TAB_COLS, over the link when one is set, by owner and name; a target is read from
 * USER_TAB_COLS by its target name. Each column also gets the byte length the target needs, from
 * the two NLS maps. Only for a source table being created does it go on, after the columns are
 * read, to fetch constraints through TableConstraintReader and join the column definitions into
 * one CREATE TABLE statement.
 */
package oracle.dataingest.metadata;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.dataingest.databaseutil.DataCopyDBUtils;
import oracle.dataingest.metadata.model.CloudDatabaseLink;
import oracle.dataingest.metadata.model.Column;
import oracle.dataingest.metadata.model.TableConstraint;
import oracle.dataingest.metadata.model.TableDetails;
import oracle.dataingest.model.ADPDIRunTimeException;
import oracle.dataingest.model.SourceObject;
import oracle.dataingest.model.SourceTargetColumnMapperObject;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;

/**
 * Reads the visible columns of a source table (over the database link when one is given) or of a
 * target table in the current schema. For a source table whose target is to be created, it also
 * builds the CREATE TABLE statement of the target and reads the constraints to add after the copy.
 */
public class TableColumnReader {

    /**
     * Any other tableType value reads the target table.
     */
    public static final String SOURCE = "SOURCE";

    private final QueryDataTypeMapping typeMapping = new QueryDataTypeMapping();

    public TableDetails getTableDetails(String tableType, OracleConnection connection, SourceObject tableObj,
                                        List<SourceTargetColumnMapperObject> columnMappings,
                                        Map<String, String> sourceNLSParameterValues,
                                        Map<String, String> targetNLSParameterValues, boolean needToCreateTargetTable,
                                        CloudDatabaseLink cloudDatabaseLink, Log ordsLogger) throws ADPDIRunTimeException {
        boolean source = SOURCE.equals(tableType);
        // COLLATE BINARY makes the name comparisons exact and case-sensitive whatever the session
        // collation; hidden_column = 'NO' drops hidden columns, and order by column_id fixes the
        // column order used in the DDL.
        String sql = "select column_name, data_type, data_length, char_length, char_used, data_precision, data_scale,"
                + " nullable, column_id, data_default from "
                + (source ? cloudDatabaseLink.appendDBLinkName("SYS.ALL_TAB_COLS") + " where owner COLLATE BINARY = ? COLLATE BINARY and"
                          : "SYS.USER_TAB_COLS where")
                + " table_name COLLATE BINARY = ? COLLATE BINARY and hidden_column = 'NO' order by column_id";
        List<Column> columns = new ArrayList<>();
        List<String> columnNames = new ArrayList<>();
        // Declared outside the try so the finally block can close it; the statement itself is
        // closed by try-with-resources.
        OracleResultSet rs = null;
        try (OraclePreparedStatement stmt = (OraclePreparedStatement) connection.prepareStatement(sql)) {
            if (source) {
                stmt.setString(1, tableObj.getOwner());
            }
            // The source query has two placeholders (owner, then name) and the target query only
            // one, so the name's position shifts.
            stmt.setString(source ? 2 : 1, source ? tableObj.getName() : tableObj.getTargetObjectName());
            rs = (OracleResultSet) stmt.executeQuery();
            while (rs.next()) {
                // The name is kept enquoted so it compares equal to the enquoted mapping names and
                // constraint column names.
                String name = DataCopyDBUtils.EnquoteName(connection, rs.getString("column_name"));
                String type = rs.getString("data_type");
                Integer length = integer(rs.getObject("data_length"));
                // char_used is null for non-character types, giving null semantics; C maps to CHAR
                // and any other value to BYTE.
                String semantics = rs.getString("char_used") == null ? null : "C".equals(rs.getString("char_used")) ? "CHAR" : "BYTE";
                Column column = new Column(name, type, length, integer(rs.getObject("char_length")),
                        integer(rs.getObject("data_scale")), integer(rs.getObject("data_precision")), semantics,
                        integer(rs.getObject("column_id")), "Y".equals(rs.getString("nullable")),
                        rs.getString("data_default") != null,
                        typeMapping.expandedByteLength(type, length, semantics, sourceNLSParameterValues, targetNLSParameterValues));
                // Only source columns get the create flag and a target name; target columns keep
                // their defaults.
                if (source) {
                    column.setIsCreateTable(needToCreateTargetTable);
                    column.setTargetColumnName(getTargetColumnNameFromColumnMapping(name, columnMappings, connection));
                }
                columns.add(column);
                columnNames.add(name);
            }
        } catch (SQLException se) {
            throw new ADPDIRunTimeException("Data Ingest: SQL Exception occurred in TableColumnReader, error message is "
                    + se.getLocalizedMessage(), se, true);
        } finally {
            Closeables.close(rs);
        }
        // Target tables, and source tables whose target already exists, get no DDL (null) and an
        // empty constraint list.
        if (!source || !needToCreateTargetTable) {
            return new TableDetails(columns, columnNames, null, Collections.emptyList());
        }
        // Constraints are read from the already-built source columns and receive this reader, so
        // mapped target names are available to them.
        List<TableConstraint> constraints = new TableConstraintReader().getTableConstraints(connection, this,
                tableObj.getOwner(), tableObj.getName(), columns, columnMappings, cloudDatabaseLink, ordsLogger);
        StringBuilder ddl = new StringBuilder("CREATE TABLE ")
                .append(DataCopyDBUtils.EnquoteName(connection, tableObj.getTargetObjectName())).append(" (");
        // An identity check against the first element decides the separator; for columns A and B
        // mapped to X and Y the result is CREATE TABLE "T" ("X" NUMBER, "Y" DATE).
        for (Column column : columns) {
            ddl.append(column == columns.get(0) ? "" : ", ").append(column.getTargetColumnName()).append(' ')
               .append(typeMapping.columnDefinition(column));
        }
        return new TableDetails(columns, columnNames, ddl.append(")").toString(), constraints);
    }

    /**
     * The enquoted target name that the mappings give the enquoted source column, else its own name.
     */
    public String getTargetColumnNameFromColumnMapping(String columnName, List<SourceTargetColumnMapperObject> columnMappings,
                                                       OracleConnection connection) {
        // With no mappings, or no match, the source name is kept; otherwise the first mapping
        // whose enquoted source name equals the column wins.
        if (columnMappings != null) {
            for (SourceTargetColumnMapperObject mapping : columnMappings) {
                if (mapping.getSourceColumn() != null
                        && DataCopyDBUtils.EnquoteName(connection, mapping.getSourceColumn()).equals(columnName)) {
                    return DataCopyDBUtils.EnquoteName(connection, mapping.getTargetColumn());
                }
            }
        }
        return columnName;
    }

    private static Integer integer(Object value) {
        // Dictionary numbers arrive as Number objects; values above Integer.MAX_VALUE are clamped,
        // so 5000000000 becomes 2147483647.
        return value == null ? null : (int) Math.min(Integer.MAX_VALUE, ((Number) value).longValue());
    }
}
