package oracle.dataingest.model;

/**
 * A table to copy: its owner and name at the source, the database link it is read over, the row
 * filter, and the target object with what to do to it (createtable, truncatetable, appendtable,
 * replacetable or remotetable).
 */
public class SourceObject {

  private String owner;
  private String name;
  private String dblink;
  private String filter;
  private String targetObjectName;
  private String targetTableProcessingOption;

  public String getOwner() {
    return owner;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDblink() {
    return dblink;
  }

  public void setDblink(String dblink) {
    this.dblink = dblink;
  }

  public String getFilter() {
    return filter;
  }

  public void setFilter(String filter) {
    this.filter = filter;
  }

  public String getTargetObjectName() {
    return targetObjectName;
  }

  public void setTargetObjectName(String targetObjectName) {
    this.targetObjectName = targetObjectName;
  }

  public String getTargetTableProcessingOption() {
    return targetTableProcessingOption;
  }

  public void setTargetTableProcessingOption(String targetTableProcessingOption) {
    this.targetTableProcessingOption = targetTableProcessingOption;
  }
}
