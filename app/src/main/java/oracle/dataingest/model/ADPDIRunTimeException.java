package oracle.dataingest.model;

/**
 * A Data Ingest failure. The copy job reports it in its result: it queues the message as a copy
 * error when asked to, and hands the exception itself back to the caller when asked to.
 */
public class ADPDIRunTimeException extends RuntimeException {

  private final boolean addLogErrorMessageOnExit;
  private final boolean throwExceptionToORDS;

  public ADPDIRunTimeException(String message, Throwable cause) {
    this(message, cause, true);
  }

  public ADPDIRunTimeException(String message, Throwable cause, boolean addLogErrorMessageOnExit) {
    super(message, cause);
    this.addLogErrorMessageOnExit = addLogErrorMessageOnExit;
    this.throwExceptionToORDS = false;
  }

  public ADPDIRunTimeException(String message, boolean addLogErrorMessageOnExit, boolean throwExceptionToORDS) {
    super(message);
    this.addLogErrorMessageOnExit = addLogErrorMessageOnExit;
    this.throwExceptionToORDS = throwExceptionToORDS;
  }

  public boolean isAddLogErrorMessageOnExit() {
    return addLogErrorMessageOnExit;
  }

  public boolean isThrowExceptionToORDS() {
    return throwExceptionToORDS;
  }

  private static final long serialVersionUID = 1L;
}
