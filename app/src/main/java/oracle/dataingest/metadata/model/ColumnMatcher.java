package oracle.dataingest.metadata.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import oracle.dataingest.model.MissingTargetColumnMapException;

/**
 * Pairs source and target columns by name after include/exclude filtering. The result is keyed by
 * source column and ordered by source position.
 */
public class ColumnMatcher {

    private List<Column> workingSourceColumns;
    private List<Column> workingTargetColumns;
    private List<String> includeColumnList;
    private List<String> excludeColumnList;

    /**
     * process source and target table column metadata to figure out the
     * mapping between the tables.
     *
     * @param sourceColumns Source table/query columns metadata for column
     *                      mapping
     * @param targetColumns Target table columns metadata for column mapper
     * @param includeColumnList List of columns to be included in the mapping
     * @param excludeColumnList List of columns to be excluded from the mapping
     */
    public ColumnMatcher(List<Column> sourceColumns, List<Column> targetColumns,
                         Map<String,String> sourceNLSParameterValues, 
                         Map<String,String> targetNLSParameterValues,
                         List<String> includeColumnList,
                         List<String> excludeColumnList) {
        // Both lists are kept by reference and must not be null. An empty include list means every
        // source column is included.
        this.includeColumnList = includeColumnList;
        this.excludeColumnList = excludeColumnList;
        //
        // Add the source columns to the matcher.
        // We make copies of the Column objects for the source and target columns
        // since we will be removing them from the working lists.
        //
        workingSourceColumns = new ArrayList<Column>();
        for (Column sc: sourceColumns) {
            Column workingColumn =
                new Column(sc.getName(), sc.getDataType(), sc.getData_length(),
                               sc.getChar_length(), sc.getScale(),
                               sc.getPrecision(), sc.getCharacterSemantics(),
                               sc.getPosition(), sc.isNullable(), sc.getHasDefaultValue(),
                               sc.getExpandedByteLength());
            workingColumn.setIsCreateTable(sc.getIsCreateTable());
            workingColumn.setTargetColumnName(sc.getTargetColumnName());
            workingColumn.setColumnType(1); /* Source column */
            workingSourceColumns.add(workingColumn);
        }
        //
        // Add the target columns to the matcher.
        // We make copies of the Column objects for the source and target columns
        // since we will be removing them from the working lists.
        //
        workingTargetColumns = new ArrayList<Column>();
        for (Column tc: targetColumns) {
            Column workingColumn =
                new Column(tc.getName(), tc.getDataType(), tc.getData_length(),
                            tc.getChar_length(),
                            tc.getScale(), tc.getPrecision(),
                            tc.getCharacterSemantics(), tc.getPosition(),
                            tc.isNullable(),tc.getHasDefaultValue(), tc.getExpandedByteLength());
            // Target copies never carry a create-table flag or a target column name.
            workingColumn.setIsCreateTable(false);
            workingColumn.setTargetColumnName("");
            workingColumn.setColumnType(2); /* Target column */
            workingTargetColumns.add(workingColumn);
        }
        //
        // Sort the source and target columns according to column name
        // so the search for a matching target column can stop early.
        //
        Collections.sort(workingSourceColumns, new ColumnComparator());
        Collections.sort(workingTargetColumns, new ColumnComparator());
    }
  
    /**
     * This consumes workingTargetColumns and adds to the columnMap field, so a second call
     * continues from what the first left over. It throws MissingTargetColumnMapException for the
     * first unmatched target column that is NOT NULL and has no default.
     */
    public SortedMap<Column, Column> generateSourceToTargetColumnMap() throws MissingTargetColumnMapException {
        Column targetColumnFound = null;
        boolean matchFound, include, exclude;
        for (Column srcColumn : workingSourceColumns) {
            //
            // select the source column to map.
            //
            matchFound = false;
            include = false;
            //
            // If a list of included column names is provided, make sure the current column being looked
            // at appears in the list.  If it doesn't appear in the list, move on to the next column.
            //
            if (includeColumnList.size() > 0) {
                for (String name: includeColumnList) {
                    if (srcColumn.getName().equalsIgnoreCase(name)) {
                        include = true;
                        break;
                    }
                }
            } else {
                include = true;
            }
            if (!include) {
                continue;
            }
            //
            // If a list of excluded column names is provided, make sure the current column being looked
            // at does not appear in the list.  If it appears in the list, move on to the next column.
            //
            exclude = false;
            // Exclusion is checked after inclusion, so a name in both lists is excluded.
            if (excludeColumnList.size() > 0) {
                for (String name: excludeColumnList) {
                    if (srcColumn.getName().equalsIgnoreCase(name)) {
                        exclude = true;
                        break;
                    }
                }
            }
            if (exclude) {
                continue;
            }
            //
            // Loop through the list of target columns to find a match
            //
            for (Column trgColumn : workingTargetColumns) {
                // Only 0 counts as a match, and only -1 ends the scan early; any other result
                // moves on to the next target. Stopping early is correct only while Column.compare
                // orders names the same way as ColumnComparator.
                int matchResult =
                    srcColumn.compare(srcColumn, trgColumn);
                if (matchResult == 0) {
                    //
                    // Found exact match
                    //
                    matchFound = true;
                    targetColumnFound = trgColumn;
                    break;
                } else if (matchResult == -1) {
                    //
                    // The target column we are comparing against is greater than the
                    // source column, so no need to look any farther since the
                    // target columns are sorted, so all remaining target
                    // columns will also be larger.
                    //
                    matchFound = false;
                    break;
                }
            }
    
            if (matchFound) {
                // Keys compare by position, so source columns need distinct, non-null positions. A
                // repeated position replaces the earlier entry's target.
                columnMap.put(srcColumn, targetColumnFound);
                // Take the target column found for this source column
                // out of the list of target columns to process.
                workingTargetColumns.remove(targetColumnFound);
            }
        }
        //
        // We processed all the source table columns.
        // If there are any unmapped columns in the target table
        // with a NOT NULL constraint and no default value, we have a problem.
        //
        for (Column column: workingTargetColumns) {
            // Targets left over from excluded or non-included source columns count here too.
            // Nullable or defaulted leftovers are allowed.
            if (!column.isNullable() && !column.getHasDefaultValue()) {
                //
                // Found a target column with a not null constraint
                // that did not match any column in the source table.
                //
                throw new MissingTargetColumnMapException("Exception: column " + column.getName() + " could not be mapped and contains a not null constraint.", column);
            }
        }
        return columnMap;
    }

    protected static class ColumnComparator implements Comparator<Column> {

        public int compare(Column c1, Column c2) {
            return c1.getName().compareTo(c2.getName());
        }

    }

    /**
     * Keeps the result in source column position order, independent of the name sort used for
     * matching.
     */
    private SortedMap<Column, Column> columnMap =
        new TreeMap<>(new Comparator<Column>() {
            public int compare(Column column1, Column column2) {
                return column1.getPosition().compareTo(column2.getPosition());
            }
        });
}
