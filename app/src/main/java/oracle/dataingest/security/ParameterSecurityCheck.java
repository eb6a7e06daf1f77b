package oracle.dataingest.security;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.regex.Pattern;

import oracle.dataingest.databaseutil.DataCopyDBUtils;
import oracle.dataingest.metadata.model.CloudDatabaseLink;
import oracle.dataingest.model.ADPDIRunTimeException;
import oracle.dataingest.model.SourceObject;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.OracleConnection;

/**
 * Refuses request values that could change the SQL they are put into: a database link that is
 * not a plain (or quoted) link name, a schema or table name with a double quote or control
 * character or longer than 128 bytes, a where clause with a statement separator, comment or
 * control character; and an empty value, other than an empty where clause (no filter), unless
 * empty is allowed. It also checks that a link and a source table exist.
 */
public class ParameterSecurityCheck {

  private static final String WORD = "[A-Za-z][A-Za-z0-9_$#]*";
  private static final Pattern DATABASE_LINK = Pattern.compile(WORD + "(\\." + WORD + ")*(@" + WORD + ")?|\"[^\"\\x00-\\x1f]+\"");
  private static final Pattern NAME = Pattern.compile("[^\"\\x00-\\x1f]+");
  private static final Pattern WHERE_CLAUSE_REFUSED = Pattern.compile(";|--|/\\*|\\*/|[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f]");

  private String parameterValue;
  private String parameterType;
  private boolean emptyAllowed;
  private final String parameterName;
  private final Log log;
  private Connection connection;
  private SourceObject tableObj;

  /**
   * @param parameterType DATABASE_LINK, SCHEMA, TABLE or WHERE_CLAUSE
   * @param parameterName how the value is named in the log, when not by its type
   */
  public ParameterSecurityCheck(String parameterValue, String parameterType, boolean emptyAllowed, String parameterName,
                                Log log) {
    this.parameterValue = parameterValue;
    this.parameterType = parameterType;
    this.emptyAllowed = emptyAllowed;
    this.parameterName = parameterName;
    this.log = log;
  }

  public boolean checkParameter() {
    String value = parameterValue;
    boolean safe;
    if (value == null || value.isEmpty()) {
      safe = emptyAllowed || "WHERE_CLAUSE".equals(parameterType);
    } else if ("DATABASE_LINK".equals(parameterType)) {
      safe = DATABASE_LINK.matcher(value).matches() && value.getBytes(StandardCharsets.UTF_8).length <= 128;
    } else if ("SCHEMA".equals(parameterType) || "TABLE".equals(parameterType)) {
      safe = NAME.matcher(value).matches() && value.getBytes(StandardCharsets.UTF_8).length <= 128;
    } else {
      safe = "WHERE_CLAUSE".equals(parameterType) && !WHERE_CLAUSE_REFUSED.matcher(value).find();
    }
    if (!safe) {
      log.warning("Data Ingest: refused " + (parameterName == null || parameterName.isEmpty() ? parameterType : parameterName)
          + (tableObj == null ? "" : " for " + tableObj.getOwner() + "." + tableObj.getName()) + ": " + value);
    }
    return safe;
  }

  public boolean checkIfDatabaseLinkExists(String databaseLinkName) throws ADPDIRunTimeException {
    return new DataCopyDBUtils((OracleConnection) connection, null, "", log).checkIfDatabaseLinkExists(databaseLinkName);
  }

  public boolean checkSourceOwnerAndTableNameExists(SourceObject tableObj, CloudDatabaseLink cloudDBLink)
      throws ADPDIRunTimeException {
    return new DataCopyDBUtils((OracleConnection) connection, null, cloudDBLink, "", log).checkIfSourceTableExists(tableObj);
  }

  public void setParameterValue(String parameterValue) {
    this.parameterValue = parameterValue;
  }

  public void setParameterType(String parameterType) {
    this.parameterType = parameterType;
  }

  public void setEmptyAllowed(boolean emptyAllowed) {
    this.emptyAllowed = emptyAllowed;
  }

  public void setConnection(Connection connection) {
    this.connection = connection;
  }

  public void setTableObj(SourceObject tableObj) {
    this.tableObj = tableObj;
  }
}
