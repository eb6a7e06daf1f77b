package oracle.dataingest.copyjob;

import java.util.List;

import oracle.dataingest.model.SourceObject;
import oracle.dataingest.model.SourceTargetColumnMapperObject;

/**
 * What a copy job is asked to do: the tables, the column mappings, the prefix of the error log
 * tables, the UTC offset (in minutes) of the message times and the most rows to copy per table.
 */
public class DataCopyJobTaskDetails {

  private final List<SourceObject> tables;
  private final List<SourceTargetColumnMapperObject> columnMappings;
  private final String errorLogTablePrefix;
  private final int timestampOffset;
  private final Long maxRows;

  public DataCopyJobTaskDetails(List<SourceObject> tables, List<SourceTargetColumnMapperObject> columnMappings,
                                String errorLogTablePrefix, int timestampOffset, Long maxRows) {
    this.tables = tables;
    this.columnMappings = columnMappings;
    this.errorLogTablePrefix = errorLogTablePrefix;
    this.timestampOffset = timestampOffset;
    this.maxRows = maxRows;
  }

  public List<SourceObject> getTables() {
    return tables;
  }

  public List<SourceTargetColumnMapperObject> getColumnMappings() {
    return columnMappings;
  }

  public String getErrorLogTablePrefix() {
    return errorLogTablePrefix;
  }

  public int getTimestampOffset() {
    return timestampOffset;
  }

  public Long getMaxRows() {
    return maxRows;
  }
}
