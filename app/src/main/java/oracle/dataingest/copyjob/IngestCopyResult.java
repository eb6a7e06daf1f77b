package oracle.dataingest.copyjob;

/**
 * The outcome of one copy job call: its return code (0 or -1), whether it is done, a message,
 * the exception to hand on, and the result reported to the caller.
 */
public class IngestCopyResult {

  private int retcode;
  private boolean doneFlag;
  private String message;
  private Exception exception;
  private ORDSCopyResult copyResult;

  public int getRetcode() {
    return retcode;
  }

  public void setRetcode(int retcode) {
    this.retcode = retcode;
  }

  public boolean isDoneFlag() {
    return doneFlag;
  }

  public void setDoneFlag(boolean doneFlag) {
    this.doneFlag = doneFlag;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public Exception getException() {
    return exception;
  }

  public void setException(Exception exception) {
    this.exception = exception;
  }

  public ORDSCopyResult getCopyResult() {
    return copyResult;
  }

  public void setCopyResult(ORDSCopyResult copyResult) {
    this.copyResult = copyResult;
  }
}
