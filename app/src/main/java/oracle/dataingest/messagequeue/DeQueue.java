package oracle.dataingest.messagequeue;

import java.util.List;
import java.util.Map;

/**
 * Reads a copy job's messages and status, per table (key owner.name).
 */
public interface DeQueue {

  Map<String, List<MessageQueue.TimestampedCopyLogMessages>> getTimestampedCopyLogMessages();

  Map<String, Object> getTableStatus(String tableKey);
}
