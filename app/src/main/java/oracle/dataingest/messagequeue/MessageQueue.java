/*
 * Keeps, per table key, an ordered list of stamped messages and a map of named status values; the
 * EnQueue side writes them and the DeQueue side reads them. Both maps are ConcurrentHashMaps whose
 * entries are made on first use with computeIfAbsent, so writers on several threads get one list
 * or map per table. Each message is stamped when queued, at the offset fixed in the constructor.
 */
package oracle.dataingest.messagequeue;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dataingest.model.SourceObject;
import oracle.dataingest.model.TableStatistics;

/**
 * The messages and status of a copy job, per table (key owner.name). Messages are kept in the
 * order queued, stamped with the time at the job's offset from UTC (in minutes).
 */
public class MessageQueue implements EnQueue, DeQueue {

  /**
   * Built from minutes times 60 seconds; for example 330 gives +05:30. ZoneOffset allows at most
   * 18 hours either way and throws a DateTimeException beyond that.
   */
  private final ZoneOffset offset;
  private final Map<String, List<TimestampedCopyLogMessages>> messages = new ConcurrentHashMap<>();
  private final Map<String, Map<String, Object>> status = new ConcurrentHashMap<>();

  public MessageQueue(List<SourceObject> tables, int timestampOffset) {
    this.offset = ZoneOffset.ofTotalSeconds(timestampOffset * 60);
    for (SourceObject table : tables) {
      // Pre-creates an empty list per table, so the message map has an entry even for a table that
      // never queues a message.
      messages(key(table));
    }
  }

  public static class TimestampedCopyLogMessages {
    public final OffsetDateTime timestamp;
    public final String logMessage;
    public final MessagesAndParameters.NameValuePair[] nameValueParameters;

    TimestampedCopyLogMessages(OffsetDateTime timestamp, String logMessage,
                               MessagesAndParameters.NameValuePair[] nameValueParameters) {
      this.timestamp = timestamp;
      this.logMessage = logMessage;
      this.nameValueParameters = nameValueParameters;
    }
  }

  @Override
  public void logCopySourceMessage(String tableKey, String messageKey, MessagesAndParameters.NameValuePair[] parameters) {
    // The list is a synchronized ArrayList, so concurrent adds keep their order; a reader
    // iterating it must still hold its lock.
    messages(tableKey).add(new TimestampedCopyLogMessages(OffsetDateTime.now(offset), messageKey, parameters));
  }

  @Override
  public void logCopySourceMessage(SourceObject table, String messageKey, MessagesAndParameters.NameValuePair[] parameters) {
    logCopySourceMessage(key(table), messageKey, parameters);
  }

  @Override
  public void setMaxNumberOfRowsSetting(String tableKey, Long maxRows) {
    // Status keys in use are maxRows, tableCopied, elapsedTime, rowsInserted and tableStats; a
    // later call with the same key replaces the earlier value.
    getTableStatus(tableKey).put("maxRows", maxRows);
  }

  @Override
  public void setTableCopied(String tableKey, boolean copied) {
    getTableStatus(tableKey).put("tableCopied", copied);
  }

  @Override
  public void setElapsedTimes(String tableKey, double elapsedSeconds) {
    getTableStatus(tableKey).put("elapsedTime", elapsedSeconds);
  }

  @Override
  public void setRowsInserted(String tableKey, long rows) {
    getTableStatus(tableKey).put("rowsInserted", rows);
  }

  @Override
  public void setComputedTableStats(String tableKey, TableStatistics statistics) {
    getTableStatus(tableKey).put("tableStats", statistics);
  }

  @Override
  public Map<String, List<TimestampedCopyLogMessages>> getTimestampedCopyLogMessages() {
    // Returns the live map, not a copy, so a reader sees messages queued after this call.
    return messages;
  }

  @Override
  public Map<String, Object> getTableStatus(String tableKey) {
    // Also creates the status map when it is missing; the LinkedHashMap keeps keys in the order
    // first set.
    return status.computeIfAbsent(tableKey, k -> Collections.synchronizedMap(new LinkedHashMap<>()));
  }

  private List<TimestampedCopyLogMessages> messages(String tableKey) {
    return messages.computeIfAbsent(tableKey, k -> Collections.synchronizedList(new ArrayList<>()));
  }

  private static String key(SourceObject table) {
    return table.getOwner() + "." + table.getName();
  }
}
