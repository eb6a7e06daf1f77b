/*
 * Holds one pairing of a source column and a target column, each with a name and a data type as
 * plain strings. Every field starts null and changes only through its setter, with no checking or
 * conversion.
 */
package oracle.dataingest.model;

public class SourceTargetColumnMapperObject {

  private String sourceColumn;
  private String sourceDataType;
  private String targetColumn;
  private String targetDataType;

  public String getSourceColumn() {
    return sourceColumn;
  }

  public String getSourceDataType() {
    return sourceDataType;
  }

  public String getTargetColumn() {
    return targetColumn;
  }

  public String getTargetDataType() {
    return targetDataType;
  }

  public void setSourceColumn(String sourceColumn) {
    this.sourceColumn = sourceColumn;
  }

  public void setSourceDataType(String sourceDataType) {
    this.sourceDataType = sourceDataType;
  }

  public void setTargetColumn(String targetColumn) {
    this.targetColumn = targetColumn;
  }

  public void setTargetDataType(String targetDataType) {
    this.targetDataType = targetDataType;
  }

}
