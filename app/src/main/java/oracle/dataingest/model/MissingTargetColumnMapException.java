package oracle.dataingest.model;

import oracle.dataingest.metadata.model.Column;

/**
 * A target column that no source column maps to and that must have a value.
 */
public class MissingTargetColumnMapException extends Exception {

  private final transient Column column;

  public MissingTargetColumnMapException(String message, Column column) {
    super(message);
    this.column = column;
  }

  public Column getColumn() {
    return column;
  }

  private static final long serialVersionUID = 1L;
}
