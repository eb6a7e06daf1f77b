package oracle.dataingest.copyjob;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;

import oracle.dataingest.metadata.model.Column;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * What a table copy job shares: the logger, the row counts of the table in progress and the
 * helpers for the times and checks it reports.
 */
public abstract class AbstractDataCopy {

  protected final Log ordsLogger;
  protected long rowCopiedCount;
  protected long tableRowCount;

  /**
   * Column types that a DML error log table cannot hold.
   */
  private static final List<String> ERROR_LOG_UNSUPPORTED_TYPES = Arrays.asList("LONG", "LONG RAW", "CLOB", "NCLOB",
      "BLOB", "BFILE", "XMLTYPE");

  private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

  protected AbstractDataCopy(Log ordsLogger) {
    this.ordsLogger = ordsLogger;
  }

  protected String getDateFormatFromTimestamp(OffsetDateTime timestamp) {
    return TIMESTAMP_FORMAT.format(timestamp);
  }

  protected double roundToMillisecond(double seconds) {
    return Math.round(seconds * 1000.0) / 1000.0;
  }

  /**
   * Whether the error log table can hold every mapped source column.
   */
  protected boolean isErrorLogTableFullySupported(SortedMap<Column, Column> columnMap) {
    for (Column source : columnMap.keySet()) {
      if (ERROR_LOG_UNSUPPORTED_TYPES.contains(source.getDataType())) {
        return false;
      }
    }
    return true;
  }
}
