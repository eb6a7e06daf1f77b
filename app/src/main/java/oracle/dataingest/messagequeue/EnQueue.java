/*
 * Declares the write side that MessageQueue implements: messages are appended per table key, and
 * each status setter records one named value for that table.
 */
package oracle.dataingest.messagequeue;

import oracle.dataingest.model.SourceObject;
import oracle.dataingest.model.TableStatistics;

/**
 * Writes a copy job's messages and status, per table (key owner.name).
 */
public interface EnQueue {

  void logCopySourceMessage(String tableKey, String messageKey, MessagesAndParameters.NameValuePair[] parameters);

  /**
   * Same as the key form, with the key taken from the table; MessageQueue builds it as owner.name,
   * for example HR.EMPLOYEES.
   */
  void logCopySourceMessage(SourceObject table, String messageKey, MessagesAndParameters.NameValuePair[] parameters);

  void setMaxNumberOfRowsSetting(String tableKey, Long maxRows);

  void setTableCopied(String tableKey, boolean copied);

  void setElapsedTimes(String tableKey, double elapsedSeconds);

  void setRowsInserted(String tableKey, long rows);

  void setComputedTableStats(String tableKey, TableStatistics statistics);
}
