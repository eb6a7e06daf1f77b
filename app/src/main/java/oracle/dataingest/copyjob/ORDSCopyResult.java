/*
 * Carries what one copy job call reports back to its caller: a result code, an elapsed time,
 * whether a target table was created, the rows copied, whether the job finished, and the queued
 * messages. It is a plain holder, so each field keeps its Java default (0, false or null) until
 * its setter is called.
 */
package oracle.dataingest.copyjob;

import java.util.List;

import oracle.dataingest.messagequeue.MessagesAndParameters;

/**
 * The result of one copy job call as the caller sees it.
 */
public class ORDSCopyResult {

  private int resultCode;
  private long elapsedTime;
  private boolean createTable;
  private long rowsCopied;
  private boolean finished;
  /**
   * Null until set; the list is stored and returned as given, not copied, so the caller and this
   * object share it.
   */
  private List<MessagesAndParameters> messagesAndParameters;

  public int getResultCode() {
    return resultCode;
  }

  public void setResultCode(int resultCode) {
    this.resultCode = resultCode;
  }

  public long getElapsedTime() {
    return elapsedTime;
  }

  public void setElapsedTime(long elapsedTime) {
    this.elapsedTime = elapsedTime;
  }

  public boolean isCreateTable() {
    return createTable;
  }

  public void setCreateTable(boolean createTable) {
    this.createTable = createTable;
  }

  public long getRowsCopied() {
    return rowsCopied;
  }

  public void setRowsCopied(long rowsCopied) {
    this.rowsCopied = rowsCopied;
  }

  public boolean isFinished() {
    return finished;
  }

  public void setFinished(boolean finished) {
    this.finished = finished;
  }

  public List<MessagesAndParameters> getMessagesAndParameters() {
    return messagesAndParameters;
  }

  public void setMessagesAndParameters(List<MessagesAndParameters> messagesAndParameters) {
    this.messagesAndParameters = messagesAndParameters;
  }
}
