package oracle.dataingest.databaseutil;

import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dataingest.messagequeue.EnQueue;
import oracle.dataingest.messagequeue.MessagesAndParameters.NameValuePair;
import oracle.dataingest.metadata.model.CloudDatabaseLink;
import oracle.dataingest.metadata.model.TableConstraint;
import oracle.dataingest.metadata.model.TableDetails;
import oracle.dataingest.model.ADPDIRunTimeException;
import oracle.dataingest.model.SourceFilter;
import oracle.dataingest.model.SourceObject;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleStatement;

/**
 * This class will contain utility methods to execute database DDLs, queries, etc.
 * as part of Data Ingest.
 *
 */
public class DataCopyDBUtils {

  // Oracle JDBC Connection
  private final OracleConnection conn;
  private final EnQueue enQueue;
  private final CloudDatabaseLink cloudDBLink;
  private final String errorLogTablePrefix;

  public static final int CREATE_DATABASE_LINK = 1;
  public static final int CREATE_VIEW = 2;

  /*
   * Constants for namespace_scope parameter
   */

  // With this scope, we check for existence of all the database objects in the table
  // namespace of the target schema with the given name in the current container.
  public static final String ALL_TABLE_NAMESPACE_OBJECTS = "all_table_namespace_objects";

  // With this scope, we check for existence of all the tables in the target
  // schema with the given name in the current container.
  public static final String TABLE_OBJECTS_ONLY = "table_objects_only";

  // Scope covering synonyms only.
  public static final String SYNONYM_OBJECTS_ONLY = "synonym_objects_only";

  // With this scope, we check for existence of all the database objects besides
  // tables in the target schema
  // with the given name in the current container.
  public static final String ALL_OBJECTS_BESIDES_TABLES = "all_objects_besides_tables";

  // With this scope, we check for existence of all the database objects besides
  // views in the target schema
  // with the given name in the current container.
  public static final String ALL_OBJECTS_BESIDES_VIEWS = "all_objects_besides_views";

  // Constants
  private static final String ERROR_MSG_NAME_STR = "errorMsg";
  private static final String TABLE_NAME_STR = "tableName";
  private static final String TARGET_TABLE_NAME_STR = "targetTableName";


  /**
   *
   * @param conn
   * @param enQueue
   * @param cloudDBLink - Cloud Database Link
   * @param errorLogTablePrefix
   * @param ordsLogger
   */
  public DataCopyDBUtils(OracleConnection conn, EnQueue enQueue, CloudDatabaseLink cloudDBLink,
                         String errorLogTablePrefix, Log ordsLogger) {

    this.conn = conn;
    this.enQueue = enQueue;
    this.cloudDBLink = cloudDBLink;
    this.errorLogTablePrefix = errorLogTablePrefix;
  }


  /**
   *  @param conn
   * @param enQueue
   * @param errorLogTablePrefix
   * @param ordsLogger
   */
  public DataCopyDBUtils(OracleConnection conn, EnQueue enQueue, String errorLogTablePrefix, Log ordsLogger) {
    this.conn = conn;
    this.enQueue = enQueue;
    this.cloudDBLink = new CloudDatabaseLink("");
    this.errorLogTablePrefix = errorLogTablePrefix;
  }


  public void addTargetTableConstraints(SourceObject tableObj,
                                        List<TableConstraint> constraints
  ) throws ADPDIRunTimeException {
    String alterSQL = "";
    for (TableConstraint constraint : constraints) {
      alterSQL = constraint.getAlterTableAddConstraintDDL(tableObj.getTargetObjectName());
      try (OraclePreparedStatement alterStmt =
               (OraclePreparedStatement) conn.prepareStatement(alterSQL)) {
        alterStmt.executeUpdate();
        enQueue.logCopySourceMessage(tableObj,
                "adpdcu.ADPDCU_WT_INFO_ADDING_CONSTRAINT_DEFINITION",
                new NameValuePair[]{
                        new NameValuePair("alterSQL", alterSQL)});
      } catch (SQLException se) {
        String errorMsg = "Data Ingest: SQL Exception occurred in addTargetTableConstraints, " +
                "error is " + se.getLocalizedMessage();
        ADPDIRunTimeException adpdiRunTimeException = new ADPDIRunTimeException(errorMsg, se,
                false);
        throw adpdiRunTimeException;
      }
    }
  }


  /* Check if any data validation errors are present for given table under data copy. This method
     can be used to decide whether to continue or rollback data copy between tables, in case of
     errors encountered during data copy operation

     This can be checked only against error loging table present in target database

     For given tableName the LOG error table as created in data copy operation is
     errorLogTablePrefix||tableName format

     @return - boolean indicating true/false if errors found in the LOG error table reported
     @param - tableObj whose target table is checked
  */
  public boolean checkIfAnyDataErrors(SourceObject tableObj) throws ADPDIRunTimeException {

    boolean ret = false;

    OracleResultSet rs = null;
    int resultCount = 0;

    String tableName = tableObj.getTargetObjectName();
    String errTableName = errorLogTablePrefix + tableName;

    /*
     * To avoid ORA-00972: identifier is too long, trim the error log table name if
     * necessary, to 128 bytes.
     */
    final int maxByteLen = 128;
    Charset charset = Charset.forName("UTF-8");
    if (errTableName.getBytes(charset).length > maxByteLen) {
      errTableName = getTruncatedMultiByteString(errTableName, maxByteLen);
    }

    // check if the table exists
    boolean exists =
            checkIfTargetTableExists(tableObj, errTableName, TABLE_OBJECTS_ONLY);
    rs = null;
    String errorTableName = EnquoteName(conn, errTableName);
    String sql = "SELECT COUNT(*) errors_found" +
            " FROM " + errorTableName +
            " WHERE ROWNUM < 2";

    if (exists) {
      try (OraclePreparedStatement targetStmt = (OraclePreparedStatement)
              conn.prepareStatement(sql)) {

        rs = (OracleResultSet) targetStmt.executeQuery();

        while (rs.next()) {
          resultCount = rs.getInt(1);
          if (resultCount > 0) {
            ret = true;
          }
        }
      } catch (SQLException se) {
        String errorMsg = "Data Ingest: SQL Exception occurred in " +
                "checkIfAnyDataErrors, error is " + se.getLocalizedMessage();
        ADPDIRunTimeException adpdiRunTimeException = new ADPDIRunTimeException(errorMsg, se, true);
        throw adpdiRunTimeException;
      } finally {
        Closeables.close(rs);
      }
    }
    return ret;
  }


  /* Check if database link exists
     @param - dblinkname that needs to be looked up
     @return - boolean indicating true/false
   */
  public boolean checkIfDatabaseLinkExists(String databaseLinkName) throws ADPDIRunTimeException {

    boolean ret = true;

    OracleResultSet rs = null;
    int resultCount = 0;

    String sql = "select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ " +
            " count(*) link_count " +
            "from SYS.USER_DB_LINKS " +
            " where db_link COLLATE BINARY = ? COLLATE BINARY";

    try (OraclePreparedStatement sourceStmt = (OraclePreparedStatement)
            conn.prepareStatement(sql)) {

      sourceStmt.setString(1, databaseLinkName);
      rs = (OracleResultSet) sourceStmt.executeQuery();

      while (rs.next()) {
        resultCount = rs.getInt("link_count");

        if (resultCount > 0)
          ret = true;
        else
          ret = false;
      }

    } catch (SQLException se) {
      String errorMsg = "Data Ingest: SQL Exception occurred in " +
              "checkIfDatabaseLinkExists, error is " + se.getLocalizedMessage();
      ADPDIRunTimeException adpdiRunTimeException = new ADPDIRunTimeException(errorMsg, se, true);
      throw adpdiRunTimeException;
    } finally {
      Closeables.close(rs);
    }

    return ret;
  }


  /* Check if table and owner combination being migrated, exists in the selected schema
     @param - source table object that contains owner information
     @return - boolean indicating true/false
  */
  public boolean checkIfSourceTableExists(SourceObject tableObj) throws ADPDIRunTimeException {

    boolean ret = true;

    OracleResultSet rs = null;
    int resultCount = 0;

    String owner = tableObj.getOwner();
    String tableName = tableObj.getName();

    String sql = "select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ " +
            "count(*) table_count " +
            "from " + this.cloudDBLink.appendDBLinkName("SYS.ALL_OBJECTS") + " " +
            " where namespace = 1 " +
            "and object_type COLLATE BINARY = 'TABLE' COLLATE BINARY " +
            "and  owner COLLATE BINARY = ? COLLATE BINARY " +
            "and object_name COLLATE BINARY = ? COLLATE BINARY";

    try (OraclePreparedStatement sourceStmt = (OraclePreparedStatement)
            conn.prepareStatement(sql)) {

      sourceStmt.setString(1, owner);
      sourceStmt.setString(2, tableName);
      rs = (OracleResultSet) sourceStmt.executeQuery();

      while (rs.next()) {
        resultCount = rs.getInt("table_count");

        if (resultCount > 0)
          ret = true;
        else
          ret = false;
      }

    } catch (SQLException se) {
      String errorMsg = "Data Ingest: SQL Exception occurred in " +
              "checkIfSourceTableExists, error is " + se.getLocalizedMessage();
      ADPDIRunTimeException adpdiRunTimeException = new ADPDIRunTimeException(errorMsg, se, true);
      throw adpdiRunTimeException;
    } finally {
      Closeables.close(rs);
    }

    return ret;
  }

  /*
   * Check if table exists in the current target schema of the current container.
   * @param - source table object
   * @param namespace_scope table names will be checked with this namespace.
   * @return - boolean indicating true/false
   */
  public boolean checkIfTargetTableExists(SourceObject tableObj,
                                          String tableName, String namespace_scope)
          throws ADPDIRunTimeException {

    boolean ret = false;
    String qualifiedSourceTableName = tableObj.getOwner() + "."
            + tableObj.getName();

    OracleResultSet rs = null;
    int resultCount = 0;

    if (enQueue != null) {
      enQueue.logCopySourceMessage(qualifiedSourceTableName,
              "adpdcu.ADPDCU_WT_INFO_CHECKING_TARGET_TABLE_EXISTS_MSG",
              new NameValuePair[]{new NameValuePair(TABLE_NAME_STR, tableName)});
    }

    String sql = "";
    if (namespace_scope.equalsIgnoreCase(ALL_TABLE_NAMESPACE_OBJECTS)) {

      sql = "select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ count(*) table_count"
              + " from SYS.USER_OBJECTS "
              + " where namespace = 1"
              + " and object_name COLLATE BINARY = ? COLLATE BINARY";
    }
    else if (namespace_scope.equalsIgnoreCase(TABLE_OBJECTS_ONLY)) {

      sql = "select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ count(*) table_count"
              + " from SYS.USER_TABLES"
              + " where TABLE_NAME COLLATE BINARY = ? COLLATE BINARY";

    }
    else if (namespace_scope.equalsIgnoreCase(ALL_OBJECTS_BESIDES_TABLES)) {

      sql = "select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ count(*) table_count"
              + " from SYS.USER_OBJECTS "
              + " where namespace = 1"
              + " and object_type COLLATE BINARY != 'TABLE' COLLATE BINARY "
              + " and object_name COLLATE BINARY = ? COLLATE BINARY";

    }
    else if (namespace_scope.equalsIgnoreCase(ALL_OBJECTS_BESIDES_VIEWS)) {

      sql = "select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ count(*) table_count"
              + " from SYS.USER_OBJECTS "
              + " where namespace = 1"
              + " and object_type COLLATE BINARY != 'VIEW' COLLATE BINARY "
              + " and  object_name COLLATE BINARY = ? COLLATE BINARY";

    }
    else {
      String errorMsg1 = "Invalid namespace scope provided. Provided namespace scope is " + namespace_scope;
      ADPDIRunTimeException adpdiRunTimeException = new ADPDIRunTimeException(errorMsg1, null, true);
      throw adpdiRunTimeException;
    }

    try (OraclePreparedStatement targetStmt = (OraclePreparedStatement)
            conn.prepareStatement(sql)) {

      targetStmt.setString(1, tableName);
      rs = (OracleResultSet) targetStmt.executeQuery();

      while (rs.next()) {
        resultCount = rs.getInt("table_count");

        if (resultCount > 0)
          ret = true;
      }
    } catch (SQLException se) {
      String errorMsg = se.getLocalizedMessage();

      if (enQueue != null) {
        enQueue.logCopySourceMessage(qualifiedSourceTableName,
                "adpdcu.ADPDCU_WT_ERROR_CHECKING_TABLE_EXISTS1",
                new NameValuePair[]{
                        new NameValuePair(TABLE_NAME_STR, tableName)});
        enQueue.logCopySourceMessage(qualifiedSourceTableName,
                "adpdcu.ADPDCU_WT_ERROR_CHECKING_TABLE_EXISTS2",
                new NameValuePair[]{
                        new NameValuePair(TABLE_NAME_STR, tableName),
                        new NameValuePair(ERROR_MSG_NAME_STR, errorMsg)});
      }
      String errorMsg2 = "Data Ingest: SQL Exception occurred in " +
              "checkIfTargetTableExists, error is " + se.getLocalizedMessage();
      ADPDIRunTimeException adpdiRunTimeException = new ADPDIRunTimeException(errorMsg2, se, true);
      throw adpdiRunTimeException;
    } finally {
      Closeables.close(rs);
    }
    return ret;
  }


  /**
   * Check if user has database privilege
   *
   * @param - privilegeId - Privilege Id
   * @return - boolean indicating true/false
   */
  public boolean checkIfUserHasDatabasePrivilege(int privilegeId) throws ADPDIRunTimeException {
    boolean ret = false;

    OracleResultSet rs = null;
    int resultCount = 0;

    String dataCopyMethodName = "checkIfUserHasDatabasePrivilege";

    // Initialize the SQL
    String sql = "select count(*) priv_count" +
            " from SYS.SESSION_PRIVS" +
            " where PRIVILEGE in (?)";
    try (OraclePreparedStatement targetStmt = (OraclePreparedStatement)
            conn.prepareStatement(sql)) {
      switch (privilegeId) {
        case CREATE_DATABASE_LINK:
          targetStmt.setString(1, "CREATE DATABASE LINK");
          break;

        case CREATE_VIEW:
          targetStmt.setString(1, "CREATE VIEW");
          break;

        default:
          targetStmt.setString(1, "CREATE DATABASE LINK");
          break;
      }
      rs = (OracleResultSet) targetStmt.executeQuery();

      while (rs.next()) {
        resultCount = rs.getInt("priv_count");

        if (resultCount == 1)
          ret = true;
      }

    } catch (SQLException se) {
      String errorMsg = "Data Ingest: SQL Exception occurred in " +
              dataCopyMethodName + ", error is " + se.getLocalizedMessage();
      ADPDIRunTimeException adpdiRunTimeException = new ADPDIRunTimeException(errorMsg, se, true);
      throw adpdiRunTimeException;
    } finally {
      Closeables.close(rs);

    }

    return ret;
  }


  /* Copy data of one table using database link
     @param - tableObj - Table Object
     @param - targetTableName
     @param - targetColumns - String builder which lists the columns separated by a comma
     @param - sourceSchemaName -  Name of the source Schema
     @param - sourceTableName - Name of the source table
     @param - sourceColumns - String builder which lists the columns separated by a comma
     @param - dblinkName - Name of the database link
     @param - sourceFilterObj -  Object with information of a table and its where clause
      information if data has to be copied with where clause
     @param - whereClause
     @param - createErrorLogTable - It will be true, if we need to log errors occuring
      during data copy into the error log table
     @return - long indicating number of rows
   */
  public long copyDataUsingDBLink(SourceObject tableObj, String targetTableName,
                                  StringBuilder targetColumns, String sourceSchemaName,
                                  String sourceTableName, StringBuilder sourceColumns,
                                  String dblinkName, SourceFilter sourceFilterObj,
                                  String whereClause, CloudDatabaseLink cloudDBLink,
                                  boolean createErrorLogTable)
          throws ADPDIRunTimeException {

    long rowsCopied = 0;
    String qualifiedTableName = tableObj.getOwner() + "."
            + tableObj.getName();

    StringBuilder insertSQLQuery = new StringBuilder();

    boolean isWhereClause = sourceFilterObj.isFilterPresent();

    targetTableName = EnquoteName(conn, targetTableName);
    sourceSchemaName = EnquoteName(conn, sourceSchemaName);
    sourceTableName = EnquoteName(conn, sourceTableName);

    insertSQLQuery.append("insert into ").append(targetTableName).append(" (")
            .append(targetColumns.toString()).append(") ")
            .append("select ").append(sourceColumns.toString())
            .append(" from ").append(sourceSchemaName).append(".");

    insertSQLQuery.append(
            cloudDBLink.appendDBLinkName(sourceTableName)
    );

    if (isWhereClause) {
      insertSQLQuery.append(" ").append(whereClause).append(" ");
    } else {
      insertSQLQuery.append(" ");
    }

    if (createErrorLogTable) {
      /*
       * To avoid ORA-00972: identifier is too long, trim the error log table name if
       * necessary, to 128 bytes.
       */
      String errorTargetTableName = errorLogTablePrefix + targetTableName.substring(1,
              targetTableName.length() - 1);
      Charset charset = Charset.forName("UTF-8");
      if (errorTargetTableName.getBytes(charset).length > 128) {
        errorTargetTableName = getTruncatedMultiByteString(errorTargetTableName, 128);
      }
      errorTargetTableName = EnquoteName(conn, errorTargetTableName);

      insertSQLQuery.append("LOG ERRORS INTO " + errorTargetTableName +
              " ('Data Ingest with a database link') REJECT LIMIT UNLIMITED");
    }

    // 'insert into tableName (columns) select columns from owner.tableName@dbLinkName'
    try (OraclePreparedStatement insertPreparedStmt = (OraclePreparedStatement)
            conn.prepareStatement(insertSQLQuery.toString())) {

      enQueue.logCopySourceMessage(qualifiedTableName,
              "adpdcu.ADPDCU_WT_INFO_EXECUTING_SQL_CMD_MSG",
              new NameValuePair[]{
                      new NameValuePair("sql", insertSQLQuery.toString())});

      int argumentCount = sourceFilterObj.getArgumentCount();

      if (isWhereClause) {
        Object[] argumentValues = sourceFilterObj.getArgumentValues();
        for (int i = 0; i < argumentCount; i++) {
          enQueue.logCopySourceMessage(qualifiedTableName,
                  "adpdcu.ADPDCU_WT_INFO_WHERE_CLAUSE_PARM_VALUE_MSG",
                  new NameValuePair[]{
                          new NameValuePair("whereClauseParmValue",
                                  argumentValues[i].toString())});

          if (argumentValues[i] instanceof String)
            insertPreparedStmt.setString(i + 1, (String) argumentValues[i]);
          else if (argumentValues[i] instanceof Integer)
            insertPreparedStmt.setInt(i + 1, (Integer) argumentValues[i]);
          else if (argumentValues[i] instanceof Long)
            insertPreparedStmt.setLong(i + 1, (Long) argumentValues[i]);
          else if (argumentValues[i] instanceof Date)
            insertPreparedStmt.setDate(i + 1, (Date) argumentValues[i]);
          else if (argumentValues[i] instanceof Timestamp)
            insertPreparedStmt.setTimestamp(i + 1, (Timestamp) argumentValues[i]);
        }
      }
      rowsCopied = insertPreparedStmt.executeUpdate();
      enQueue.logCopySourceMessage(qualifiedTableName,
              "adpdcu.ADPDCU_WT_INFO_EXECUTE_COMMIT_MSG", new NameValuePair[0]);
      conn.commit();
    } catch (SQLException se) {
      enQueue.logCopySourceMessage(qualifiedTableName,
              "adpdcu.ADPDCU_WT_ERROR_COPYING_TABLE", new NameValuePair[]{
                      new NameValuePair("sourceTableName", qualifiedTableName),
                      new NameValuePair(ERROR_MSG_NAME_STR, se.getLocalizedMessage())});
      String errorMsg = "Data Ingest: SQL Exception occurred in " +
              "copyDataUsingDBLink, error is " + se.getLocalizedMessage();
      ADPDIRunTimeException adpdiRunTimeException = new ADPDIRunTimeException(errorMsg, se, true);
      throw adpdiRunTimeException;
    }

    return rowsCopied;
  }


  /**
   * Create Synonym for the remote table. This target table synonym
   * can be used for querying or doing consistency check.
   * param @ SourceObject
   * param @ String databaseLink of the remote table
   * @return - boolean indicating true/false
   */
    /* Example of statement created by the following code
       create or replace synonym <schema>.<tablename>
       for <dstOwner>.<tableName>@"ADB_1673075531482_dbName_low"
       */
  public boolean createSynonymForRemoteTable(SourceObject tableObj, String databaseLinkName)
          throws ADPDIRunTimeException {

    boolean ret = false;
    String qualifiedTableName = tableObj.getOwner() + "."
            + tableObj.getName();

    String sourceOwner = tableObj.getOwner();
    String sourceTableName = tableObj.getName();
    String targetSynonymName = tableObj.getTargetObjectName();

    sourceOwner = EnquoteName(conn, sourceOwner);
    sourceTableName = EnquoteName(conn, sourceTableName);
    targetSynonymName = EnquoteName(conn, targetSynonymName);
    databaseLinkName = EnquoteName(conn, databaseLinkName);

    StringBuilder synonymDDL = new StringBuilder();
    synonymDDL.append("create or replace synonym ").append(targetSynonymName).append(" for ")
            .append(sourceOwner).append(".")
            .append(sourceTableName).append("@").append(databaseLinkName);

    try (OraclePreparedStatement createSynonymStmt = (OraclePreparedStatement)
            conn.prepareStatement(synonymDDL.toString())) {

      enQueue.logCopySourceMessage(qualifiedTableName,
              "adpdcu.ADPDCU_WT_INFO_EXECUTING_SQL_CMD_MSG",
              new NameValuePair[]{
                      new NameValuePair("sql", synonymDDL.toString())});
      createSynonymStmt.executeUpdate();
      ret = true;
    } catch (SQLException se) {
      enQueue.logCopySourceMessage(qualifiedTableName,
              "adpdcu.ADPDCU_WT_ERROR_CREATING_SYNONYM", new NameValuePair[]{
                      new NameValuePair("synonymName", qualifiedTableName),
                      new NameValuePair(ERROR_MSG_NAME_STR, se.getLocalizedMessage())});
      String errorMsg = "Data Ingest: SQL Exception occurred in " +
              "createSynonymForRemoteTable, error is " + se.getLocalizedMessage();
      ADPDIRunTimeException adpdiRunTimeException = new ADPDIRunTimeException(errorMsg, se, true);
      throw adpdiRunTimeException;
    }

    return ret;
  }


  /* TableDetails object captures the table definition and constraints. We need to run create
     statements present in that object during table create. This method create table statements on
     target database schema.

     @param - tableCopyDetails : this object contains all the columns and constraints to construct
      create table statement
     @return - boolean indicating true/false
   */
  public boolean createTable(TableDetails tableCopyDetails, SourceObject tableObj)
          throws ADPDIRunTimeException {

    boolean ret = false;
    String tableName = tableObj.getTargetObjectName();
    String createTargetTableDDL = tableCopyDetails.getCreateTableDDL();
    String qualifiedTableName = tableObj.getOwner() + "."
            + tableObj.getName();

    tableName = EnquoteName(conn, tableName);
    boolean exists = checkIfTargetTableExists(tableObj, tableObj.getTargetObjectName(),
            TABLE_OBJECTS_ONLY);
    if (!exists) {

      try (OraclePreparedStatement createTableStmt = (OraclePreparedStatement)
              conn.prepareStatement(createTargetTableDDL)) {

        enQueue.logCopySourceMessage(qualifiedTableName,
                "adpdcu.ADPDCU_WT_INFO_CREATING_TARGET_TABLE_MSG",
                new NameValuePair[]{
                        new NameValuePair(TARGET_TABLE_NAME_STR, tableObj.getTargetObjectName())});
        enQueue.logCopySourceMessage(qualifiedTableName,
                "adpdcu.ADPDCU_WT_INFO_EXECUTING_SQL_CMD_MSG",
                new NameValuePair[]{
                        new NameValuePair("sql", createTargetTableDDL)});
        createTableStmt.executeUpdate();
        enQueue.logCopySourceMessage(qualifiedTableName,
                "adpdcu.ADPDCU_WT_INFO_CREATED_TARGET_TABLE_MSG",
                new NameValuePair[]{
                        new NameValuePair(TARGET_TABLE_NAME_STR, tableObj.getTargetObjectName())});
        ret = true;
      } catch (SQLException se) {
        String errorMsg = se.getLocalizedMessage();
        enQueue.logCopySourceMessage(qualifiedTableName,
                "adpdcu.ADPDCU_WT_ERROR_CREATING_TARGET_TABLE1",
                new NameValuePair[]{
                        new NameValuePair(TARGET_TABLE_NAME_STR, tableObj.getTargetObjectName())});
        enQueue.logCopySourceMessage(qualifiedTableName,
                "adpdcu.ADPDCU_WT_ERROR_CREATING_TARGET_TABLE2",
                new NameValuePair[]{
                        new NameValuePair(ERROR_MSG_NAME_STR, errorMsg)});
        String errorMsg2 = "Data Ingest: SQL Exception occurred in " +
                "createTable, error is " + se.getLocalizedMessage();
        ADPDIRunTimeException adpdiRunTimeException = new ADPDIRunTimeException(errorMsg2, se,
                true);
        throw adpdiRunTimeException;
      }
    } else {
      enQueue.logCopySourceMessage(qualifiedTableName,
              "adpdcu.ADPDCU_WT_WARN_TARGET_TABLE_ALREADY_EXISTS",
              new NameValuePair[]{
                      new NameValuePair(TARGET_TABLE_NAME_STR, tableName)});
    }
    return ret;
  }


  /**
   * This method creates a view for source remote table.
   * param @ SourceObject
   * param @ String databaseLink of the remote table
   * param @ whereClause filter to be applied on the view
   * Example of statement created by the following code
   * create or replace view <targettablename> as
   * select * from <dstOwner>.<tableName>@<dblinkName>
   * where <condition>
   * @return - boolean indicating true/false
   */
  public boolean createViewForRemoteTable(SourceObject tableObj, String databaseLinkName,
                                          String whereClauseFilter)
          throws ADPDIRunTimeException {

    boolean ret = false;
    String qualifiedTableName = tableObj.getOwner() + "."
            + tableObj.getName();

    String sourceOwner = tableObj.getOwner();
    String sourceTableName = tableObj.getName();
    String targetViewName = tableObj.getTargetObjectName();

    sourceOwner = EnquoteName(conn, sourceOwner);
    sourceTableName = EnquoteName(conn, sourceTableName);
    targetViewName = EnquoteName(conn, targetViewName);
    databaseLinkName = EnquoteName(conn, databaseLinkName);
 
    StringBuilder viewDDL = new StringBuilder();
    viewDDL.append("create or replace view ").append(targetViewName).append(" as ");
    viewDDL.append("select * from ").append(sourceOwner).append(".").append(sourceTableName);
    viewDDL.append("@").append(databaseLinkName);
    if (whereClauseFilter != null && whereClauseFilter.trim().length() > 0)
      viewDDL.append(whereClauseFilter);

    try (OraclePreparedStatement createViewStmt = (OraclePreparedStatement)
            conn.prepareStatement(viewDDL.toString())) {

      enQueue.logCopySourceMessage(qualifiedTableName,
              "adpdcu.ADPDCU_WT_INFO_EXECUTING_SQL_CMD_MSG",
              new NameValuePair[]{
                      new NameValuePair("sql", viewDDL.toString())});
      createViewStmt.executeUpdate();
      ret = true;
    } catch (SQLException se) {
      enQueue.logCopySourceMessage(qualifiedTableName,
              "adpdcu.ADPDCU_WT_ERROR_CREATING_VIEW", new NameValuePair[]{
                      new NameValuePair("viewName", qualifiedTableName),
                      new NameValuePair(ERROR_MSG_NAME_STR, se.getLocalizedMessage())});
      String errorMsg = "Data Ingest: SQL Exception occurred in " +
              "createViewForRemoteTable, error is " + se.getLocalizedMessage();
      ADPDIRunTimeException adpdiRunTimeException = new ADPDIRunTimeException(errorMsg, se, true);
      throw adpdiRunTimeException;
    }

    return ret;
  }


  /* Drop the given table in the selected schema
     @param - tableName: This is the name of the table that has to be dropped
     @return - boolean indicating true/false
  */
  public boolean dropTable(SourceObject tableObj, String tableName,
                           boolean needTargetTableExistsCheck)
          throws ADPDIRunTimeException {
    boolean ret = false;
    String qualifiedTableName = tableObj.getOwner() + "."
            + tableObj.getName();

    String originalTableName = tableName;
    tableName = EnquoteName(conn, tableName);
    String dropSQL = "drop table " + tableName;
    tableName = originalTableName ;

    try (OraclePreparedStatement dropStmt = (OraclePreparedStatement)
            conn.prepareStatement(dropSQL)) {

      boolean targetTableExists = false;
      if (needTargetTableExistsCheck) {
        targetTableExists = checkIfTargetTableExists(tableObj, tableName, TABLE_OBJECTS_ONLY);
      } else {
        targetTableExists = true;
      }
      if (targetTableExists) {
        enQueue.logCopySourceMessage(qualifiedTableName,
                "adpdcu.ADPDCU_WT_INFO_DROPPING_TARGET_TABLE_MSG",
                new NameValuePair[]{
                        new NameValuePair(TABLE_NAME_STR, tableName)});
        enQueue.logCopySourceMessage(qualifiedTableName,
                "adpdcu.ADPDCU_WT_INFO_EXECUTING_DROP_TABLE_SQL_DDL_MSG",
                new NameValuePair[]{
                        new NameValuePair("dropSQL", dropSQL)});
        dropStmt.executeUpdate();
        ret = true;
        enQueue.logCopySourceMessage(qualifiedTableName,
                "adpdcu.ADPDCU_WT_INFO_DROPPED_TARGET_TABLE_MSG",
                new NameValuePair[]{
                        new NameValuePair(TABLE_NAME_STR, tableName)});
      }
    } catch (SQLException se) {
      String errorMsg = se.getLocalizedMessage();
      enQueue.logCopySourceMessage(qualifiedTableName,
              "adpdcu.ADPDCU_WT_ERROR_DROPPING_TARGET_TABLE1",
              new NameValuePair[]{
                      new NameValuePair(TABLE_NAME_STR, tableName)});
      enQueue.logCopySourceMessage(qualifiedTableName,
              "adpdcu.ADPDCU_WT_ERROR_DROPPING_TARGET_TABLE2",
              new NameValuePair[]{
                      new NameValuePair(ERROR_MSG_NAME_STR, errorMsg)});
      String errorMsg2 = "Data Ingest: SQL Exception occurred in " +
              "dropTable, error is " + se.getLocalizedMessage();
      ADPDIRunTimeException adpdiRunTimeException = new ADPDIRunTimeException(errorMsg2, se, true);
      throw adpdiRunTimeException;
    }
    return ret;
  }


  /*
   * Get the name of the current target schema associated with the connection
   * @return - name of the current schema
   */
  public String getCurrentTargetSchema()
          throws ADPDIRunTimeException {

    String currentSchema = "";

    OracleResultSet rs = null;

    String sql = "select sys_context('userenv','current_schema') current_schema " +
            "from SYS.DUAL";

    try (OraclePreparedStatement stmt = (OraclePreparedStatement)
            conn.prepareStatement(sql)) {

      rs = (OracleResultSet) stmt.executeQuery();
      while (rs.next()) {
        currentSchema = rs.getString("current_schema");
      }
    } catch (SQLException se) {
      String errorMsg = "Data Ingest: SQL Exception occurred in " +
              "getCurrentTargetSchema, error is " + se.getLocalizedMessage();
      ADPDIRunTimeException adpdiRunTimeException = new ADPDIRunTimeException(errorMsg, se, true);
      throw adpdiRunTimeException;
    } finally {
      Closeables.close(rs);
    }
    return currentSchema;
  }


  /* Retrieve a list of NLS parameters and their values
     @return - map containing parameter name as key and parameter value as its value
   */
  public Map<String, String> getNLSParameterValues(SourceObject tableObj)
          throws ADPDIRunTimeException {

    Map<String, String> nlsParameterMap = new HashMap<>();

    OracleResultSet rs = null;
    OraclePreparedStatement nlsStmt = null;
    String qualifiedTableName = tableObj.getOwner() + "."
            + tableObj.getName();

    String sql = "" +
            "select * from "+ this.cloudDBLink.appendDBLinkName("SYS.NLS_SESSION_PARAMETERS")
            + " order by PARAMETER";
    try {
      nlsStmt = (OraclePreparedStatement) conn.prepareStatement(sql);
      rs = (OracleResultSet) nlsStmt.executeQuery();
      while (rs.next()) {

        String parameter = rs.getString("parameter");
        String value = rs.getString("value");

        nlsParameterMap.put(parameter, value);
      }
      Closeables.close(rs, nlsStmt);

      sql = "select PARAMETER, VALUE " +
              " from "+ this.cloudDBLink.appendDBLinkName("SYS.NLS_DATABASE_PARAMETERS") +
              " where PARAMETER in " +
              " ('NLS_CHARACTERSET', 'NLS_NCHAR_CHARACTERSET')";
      nlsStmt = (OraclePreparedStatement) conn.prepareStatement(sql);
      rs = (OracleResultSet) nlsStmt.executeQuery();
      while (rs.next()) {

        String parameter = rs.getString("PARAMETER");
        String value = rs.getString("VALUE");

        if ((value == null || value.length() == 0)
                && parameter.equalsIgnoreCase("NLS_NCHAR_CHARACTERSET"))
          value = "AL16UTF16";
        nlsParameterMap.put(parameter, value);
      }

      Closeables.close(rs, nlsStmt);

      sql = "select VALUE " +
              " from "+ this.cloudDBLink.appendDBLinkName("SYS.DATABASE_COMPATIBLE_LEVEL");
      nlsStmt = (OraclePreparedStatement) conn.prepareStatement(sql);
      rs = (OracleResultSet) nlsStmt.executeQuery();
      while (rs.next()) {

        String value = rs.getString("VALUE");
        nlsParameterMap.put("DATABASE_COMPATIBLE_LEVEL_VALUE", value);
      }

      Closeables.close(rs, nlsStmt);
      sql = "select PROPERTY_VALUE from "+ this.cloudDBLink.appendDBLinkName("SYS.DATABASE_PROPERTIES") + " where PROPERTY_NAME COLLATE BINARY = 'MAX_STRING_SIZE' COLLATE BINARY";
      nlsStmt = (OraclePreparedStatement) conn.prepareStatement(sql);
      rs = (OracleResultSet) nlsStmt.executeQuery();
      boolean found = false;
      while (rs.next()) {
        String value = rs.getString("PROPERTY_VALUE");
        nlsParameterMap.put("MAX_STRING_SIZE", value);
        found = true;
      }

      if (!found) {
        nlsParameterMap.put("MAX_STRING_SIZE", "STANDARD");
      }

      Closeables.close(rs, nlsStmt);
    } catch (SQLException se) {
      String errorMsg = se.getLocalizedMessage();
      if (enQueue != null) {
        enQueue.logCopySourceMessage(qualifiedTableName,
                "adpdcu.ADPDCU_WT_ERROR_GETTING_NLS_VALUES1",
                new NameValuePair[]{});
        enQueue.logCopySourceMessage(qualifiedTableName,
                "adpdcu.ADPDCU_WT_ERROR_GETTING_NLS_VALUES2",
                new NameValuePair[]{
                        new NameValuePair(ERROR_MSG_NAME_STR, errorMsg)});
      }
      String errorMsg2 = "Data Ingest: SQL Exception occurred in " +
              "getNLSParameterValues, error is " + se.getLocalizedMessage();
      ADPDIRunTimeException adpdiRunTimeException = new ADPDIRunTimeException(errorMsg2, se, true);
      throw adpdiRunTimeException;
    } finally {
      Closeables.close(rs, nlsStmt);
    }

    return nlsParameterMap;
  }


  /**
   * Get the remote schema associated with the database link
   * @param cloudDatabaseLinkName - Name of the database link
   * @return - the remote schema associated with the database link
   */
  public String getRemoteSchema(String cloudDatabaseLinkName) throws ADPDIRunTimeException {
    String remoteSchema = "";
    OracleResultSet rs = null;

    StringBuilder sqlBuilder = new StringBuilder();


    sqlBuilder.append("select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ ")
            .append(" a.username remote_username ")
            .append(" from SYS.USER_CREDENTIALS a, SYS.USER_DB_LINKS b ")
            .append(" where b.db_link COLLATE BINARY = ? COLLATE BINARY ")
            .append(" and a.credential_name COLLATE BINARY = b.credential_name COLLATE BINARY");
    try (OraclePreparedStatement stmt = (OraclePreparedStatement)
            conn.prepareStatement(sqlBuilder.toString())) {
      stmt.setString(1, cloudDatabaseLinkName);
      rs = (OracleResultSet) stmt.executeQuery();
      while (rs.next()) {
        remoteSchema = rs.getString("remote_username");
      }
    } catch (SQLException se) {
      String errorMsg = "Data Ingest: SQL Exception occurred in " +
              "getRemoteSchema, error is " + se.getLocalizedMessage();
      ADPDIRunTimeException adpdiRunTimeException = new ADPDIRunTimeException(errorMsg, se, true);
      throw adpdiRunTimeException;
    } finally {
      Closeables.close(rs);
    } return remoteSchema;
  }

  /** Calculate the size of the table referenced by the databaselink
    * @param - Name of source table object
    * @return - size of table in bytes
  */
  public Long getSourceTableByteSize(SourceObject tableObj)
        throws ADPDIRunTimeException {
    OracleResultSet rs = null;
    Long tableByteSize = 0L;
    boolean isPartitioned = false;

    String owner = tableObj.getOwner();
    String tableName = tableObj.getName();
    String databaseLinkName = tableObj.getDblink();
    String remoteUserName = this.getRemoteSchema(databaseLinkName);
    databaseLinkName = EnquoteName(conn, databaseLinkName);
    CloudDatabaseLink cloudDatabaseLink = new CloudDatabaseLink(databaseLinkName);
 
    StringBuilder sqlBuilder = new StringBuilder();
    if (!owner.equals(remoteUserName)) {
      sqlBuilder.append("SELECT (NUM_ROWS * AVG_ROW_LEN) BYTES ")
        .append("FROM ").append(
          cloudDatabaseLink.appendDBLinkName("SYS.ALL_TABLES"))
        .append(" WHERE OWNER COLLATE BINARY = ? COLLATE BINARY AND ")
        .append(" TABLE_NAME COLLATE BINARY = ? COLLATE BINARY");
    } else {
      sqlBuilder.append("SELECT /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ BYTES FROM ")
        .append(
          cloudDatabaseLink.appendDBLinkName("SYS.USER_SEGMENTS"))
        .append(" WHERE SEGMENT_TYPE COLLATE BINARY = 'TABLE' COLLATE BINARY AND ")
        .append(" SEGMENT_NAME COLLATE BINARY = ? COLLATE BINARY");
    }
    try (OraclePreparedStatement tableSizeStmt = (OraclePreparedStatement)
          conn.prepareStatement(sqlBuilder.toString())) {
            isPartitioned = isSourceTablePartitioned(tableObj);
      if (isPartitioned && owner.equals(remoteUserName)) {
          tableByteSize = getPartitionedTableSizeInBytes(tableObj);
      } else if (!owner.equals(remoteUserName)) {
          tableSizeStmt.setString(1, owner);
          tableSizeStmt.setString(2, tableName);
          rs = (OracleResultSet) tableSizeStmt.executeQuery();
          while (rs.next()) {
              tableByteSize = rs.getLong(1);
          }
      }
      else {
          tableSizeStmt.setString(1, tableName);
          rs = (OracleResultSet) tableSizeStmt.executeQuery();
          while (rs.next()) {
              tableByteSize = rs.getLong(1);
          }
      }
    } catch (SQLException se) {
      String errorMsg = "Data Ingest: SQL Exception occurred in " +
            "getSourceTableByteSize, error is " + se.getLocalizedMessage();
      // for a partitioned table the size found so far is returned instead of failing
      if (!isPartitioned) {
        ADPDIRunTimeException adpdiRunTimeException = new ADPDIRunTimeException(errorMsg, se, true);
        throw adpdiRunTimeException;
      } else {
        return tableByteSize;
      }
    } finally {
      Closeables.close(rs);
    } return tableByteSize;
  }


  /* Method will be used to recreate the data loading error log table. It will
    be used in the process of data ingest
    @param - tableObj : source table object holding the name of the target table
    @param - isSkipUnsupportedColumns : whether unsupported columns are skipped
  */
  public void recreateDataLoadingErrorLogTable(SourceObject tableObj,
                                               Boolean isSkipUnsupportedColumns) throws ADPDIRunTimeException {
    String tableName = tableObj.getTargetObjectName();
    String skipUnsupportedColumns =
            isSkipUnsupportedColumns ? "TRUE" : "FALSE";
    String errTableName = errorLogTablePrefix + tableName;
    /*
     * To avoid ORA-00972: identifier is too long, trim the error log table name if
     * necessary, to 128 bytes.
     */
    Charset charset = Charset.forName("UTF-8");
    if (errTableName.getBytes(charset).length > 128) {
      errTableName = getTruncatedMultiByteString(errTableName, 128);
    }

    StringBuilder create_errlog_table = new StringBuilder();
    boolean exists = checkIfTargetTableExists(tableObj, errTableName,
            TABLE_OBJECTS_ONLY);
    if (exists) {
       try {
         dropTable(tableObj, errTableName, false);
      } catch (ADPDIRunTimeException dropException) {
        throw new ADPDIRunTimeException("Error dropping table", dropException);
      }
    }

    String currentSchema = this.getCurrentTargetSchema();
    create_errlog_table.append("{call SYS.DBMS_ERRLOG.CREATE_ERROR_LOG(")
            .append("?, ?, ?" + ",")
            .append(" null, " + skipUnsupportedColumns + ")}");

    try (OracleCallableStatement createErrLogStmt = (OracleCallableStatement)
            conn.prepareCall(create_errlog_table.toString())) {
      errTableName = EnquoteName(conn, errTableName);
      tableName = EnquoteName(conn, tableName);
      createErrLogStmt.setString(1, tableName);
      createErrLogStmt.setString(2, errTableName);
      createErrLogStmt.setString(3, currentSchema);
      createErrLogStmt.execute();
    } catch (SQLException se) {
      String errorMsg = "Data Ingest: SQL Exception occurred in " +
              "recreateDataLoadingErrorLogTable, error is " + se.getLocalizedMessage();
      ADPDIRunTimeException adpdiRunTimeException = new ADPDIRunTimeException(errorMsg, se, true);
      throw adpdiRunTimeException;
    }
  }


  /**
   * Truncate the given target table in the selected schema
   *
   * @param - tableObj - source table object
   * @return - boolean indicating true/false
   */
  public boolean truncateTable(SourceObject tableObj)
          throws ADPDIRunTimeException {
    boolean ret = false;
    String targetTableName = tableObj.getTargetObjectName();
    String qualifiedTableName = tableObj.getOwner() + "."
            + tableObj.getName();

    targetTableName = EnquoteName(conn, targetTableName);
    String truncateSQL = "truncate table " + targetTableName;

    try (OraclePreparedStatement truncateStmt = (OraclePreparedStatement)
            conn.prepareStatement(truncateSQL)) {

      targetTableName = tableObj.getTargetObjectName();
      if (checkIfTargetTableExists(tableObj, targetTableName, TABLE_OBJECTS_ONLY)) {
        enQueue.logCopySourceMessage(qualifiedTableName,
                "adpdcu.ADPDCU_WT_INFO_TRUNCATING_TARGET_TABLE_MSG",
                new NameValuePair[]{
                        new NameValuePair(TARGET_TABLE_NAME_STR, tableObj.getTargetObjectName())});
        enQueue.logCopySourceMessage(qualifiedTableName,
                "adpdcu.ADPDCU_WT_INFO_EXECUTING_TRUNCATE_TABLE_SQL_DDL_MSG",
                new NameValuePair[]{
                        new NameValuePair("truncateSQL", truncateSQL)});
        truncateStmt.executeUpdate();
        ret = true;
        enQueue.logCopySourceMessage(qualifiedTableName,
                "adpdcu.ADPDCU_WT_INFO_TRUNCATED_TABLE_MSG",
                new NameValuePair[]{
                        new NameValuePair(TARGET_TABLE_NAME_STR, tableObj.getTargetObjectName())});
      } else {
        enQueue.logCopySourceMessage(qualifiedTableName,
                "adpdcu.ADPDCU_WT_WARN_TRUNCATE_TARGET_TABLE_NOT_FOUND",
                new NameValuePair[]{
                        new NameValuePair(TARGET_TABLE_NAME_STR, tableObj.getTargetObjectName()),
                        new NameValuePair(TARGET_TABLE_NAME_STR, tableObj.getTargetObjectName())});
      }
    } catch (SQLException se) {
      String errorMsg = se.getLocalizedMessage();
      enQueue.logCopySourceMessage(qualifiedTableName,
              "adpdcu.ADPDCU_WT_ERROR_TRUNCATING_TARGET_TABLE1",
              new NameValuePair[]{
                      new NameValuePair(TARGET_TABLE_NAME_STR, tableObj.getTargetObjectName())});
      enQueue.logCopySourceMessage(qualifiedTableName,
              "adpdcu.ADPDCU_WT_ERROR_TRUNCATING_TARGET_TABLE2",
              new NameValuePair[]{
                      new NameValuePair(ERROR_MSG_NAME_STR, errorMsg)});
      String errorMsg2 = "Data Ingest: SQL Exception occurred in " +
              "truncateTable, error is " + se.getLocalizedMessage();
      ADPDIRunTimeException adpdiRunTimeException = new ADPDIRunTimeException(errorMsg2, se, true);
      throw adpdiRunTimeException;
    }
    return ret;
  }


  /**
   * Format Number
   *
   * @param - Long Value
   * @return - String representation of the long value
   */
  public String formatNumber(long value) {

    String formattedValue = "";

    String sql =
      "SELECT TO_CHAR(?," +
              "'FM999G999G999G999G999') value " +
              "FROM SYS.DUAL";
    OracleResultSet rs = null;
    try (OraclePreparedStatement formattedValueStmt = (OraclePreparedStatement)
            conn.prepareStatement(sql)) {
      formattedValueStmt.setLong(1, value);
      rs = (OracleResultSet) formattedValueStmt.executeQuery();
      while (rs.next())
        formattedValue = rs.getString(1);
    } catch (SQLException se) {
      formattedValue = Long.toString(value);
    }
    finally {
      Closeables.close(rs);
    }
    return formattedValue;
  }


  /**
   * Whether primary constraint name is used
   *
   * @param tableName - String - Source Table Name
   * @param primaryConstraintName - String - Name of the primary constraint
   * @return Boolean indicating whether the constraint name is used or not
   */
  public boolean isPrimaryConstraintNameUsed(String tableName,
                                             String primaryConstraintName) {
    boolean ret = false;
    int count = 0;
    String sql = "" +
            "SELECT /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ " +
            " COUNT(*) " +
            "FROM SYS.USER_CONSTRAINTS " +
            " WHERE CONSTRAINT_TYPE = 'P' AND TABLE_NAME = ? AND CONSTRAINT_NAME = ?";
    OracleResultSet rs = null;
    try (OraclePreparedStatement primaryConstraintStmt = (OraclePreparedStatement)
            conn.prepareStatement(sql)) {
      primaryConstraintStmt.setString(1, tableName);
      primaryConstraintStmt.setString(2, primaryConstraintName);
      rs = (OracleResultSet) primaryConstraintStmt.executeQuery();
      while (rs.next()) {
        count = rs.getInt(1);
        if (count == 0)
          ret = false;
        else
          ret = true;
      }
    } catch (SQLException se) {
      // on failure the value found so far is returned
    } finally {
      Closeables.close(rs);
    }
    return ret;
  }


  /**
   * Get partitioned size of the source table
   * @param -  Source Table Object
   * @return Size of the partitioned source table
   */
  private Long getPartitionedTableSizeInBytes(SourceObject tableObj) throws ADPDIRunTimeException {
    OracleResultSet rs = null;
    Long tableByteSize = 0L;
    String owner = tableObj.getOwner();
    String tableName = tableObj.getName();
    String databaseLinkName = tableObj.getDblink();
    String remoteUserName = this.getRemoteSchema(databaseLinkName);
    if (owner.equals(remoteUserName)) {
      databaseLinkName = EnquoteName(conn, databaseLinkName);
      CloudDatabaseLink cloudDatabaseLink = new CloudDatabaseLink(databaseLinkName);
      String sql = "" +
            "select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ " +
            "sum(BYTES) " +
            "from " + cloudDatabaseLink.appendDBLinkName("SYS.USER_SEGMENTS") +
            " where SEGMENT_NAME COLLATE BINARY = ? COLLATE BINARY";
      try (OraclePreparedStatement partitionedTableSizeStmt = (OraclePreparedStatement)
              conn.prepareStatement(sql)) {
        partitionedTableSizeStmt.setString(1, tableName);
        rs = (OracleResultSet) partitionedTableSizeStmt.executeQuery();
        while (rs.next()) {
          tableByteSize = rs.getLong(1);
        }
      } catch (SQLException se) {
        String errorMsg = "Data Ingest: SQL Exception occurred in " +
            "getPartitionedTableSizeInBytes, error is " + se.getLocalizedMessage();
        ADPDIRunTimeException adpdiRunTimeException = new ADPDIRunTimeException(errorMsg, se, true);
        throw adpdiRunTimeException;
      } finally {
        Closeables.close(rs);
      }
    }
    return tableByteSize;
  }

  /**
   * Check whether source table is a partitioned table
   * @param tableObj - Source Table Object
   * @return Boolean indicating whether source table is a partitioned table or not
   */
  private boolean isSourceTablePartitioned(SourceObject tableObj) throws ADPDIRunTimeException {
    boolean result = false;
    OracleResultSet rs = null;
    String partitioned = "";
    String owner = tableObj.getOwner();
    String tableName = tableObj.getName();
    String databaseLinkName = tableObj.getDblink();
    databaseLinkName = EnquoteName(conn, databaseLinkName);
    CloudDatabaseLink cloudDatabaseLink = new CloudDatabaseLink(databaseLinkName);
    String sql = "" +
            "select PARTITIONED " +
            "from " + 
            cloudDatabaseLink.appendDBLinkName("SYS.ALL_TABLES") +
            " where OWNER COLLATE BINARY = ? COLLATE BINARY and TABLE_NAME COLLATE BINARY = ? COLLATE BINARY";
    try (OraclePreparedStatement tablePartitionedStmt = (OraclePreparedStatement)
            conn.prepareStatement(sql)) {
      tablePartitionedStmt.setString(1, owner);
      tablePartitionedStmt.setString(2, tableName);
      rs = (OracleResultSet) tablePartitionedStmt.executeQuery();
      while (rs.next()) {
        partitioned = rs.getString(1);
      }
      if (partitioned.toUpperCase().equals("YES")) {
        result = true;
      }

    } catch (SQLException se) {
      String errorMsg = "Data Ingest: SQL Exception occurred in " +
          "isSourceTablePartitioned, error is " + se.getLocalizedMessage();
      ADPDIRunTimeException adpdiRunTimeException = new ADPDIRunTimeException(errorMsg, se, true);
      throw adpdiRunTimeException;
    } finally {
      Closeables.close(rs);
    }
    return result;
  }


  /**
   * Wrapper for enquote_name(). Returns input name surrounded by double quotes when
   * an exception occurs
   *
   * @param conn
   * @param name
   * @return
   */
  public static String EnquoteName(OracleConnection conn, String name) {
    String result = null;
    OracleStatement ostmt = null;
    try {
      ostmt = (OracleStatement) conn.createStatement();

      Charset charset = Charset.forName("UTF-8");
      if (name.getBytes(charset).length < 127) {
        result = ostmt.enquoteIdentifier(name, true);
      } else {
        String newName = name;

        if (!newName.startsWith("\""))
          newName = "\"" + newName;

        if (!newName.endsWith("\""))
          newName = newName + "\"";

        result = ostmt.enquoteIdentifier(newName, false);

        if (!result.startsWith("\""))
          result = "\"" + result;

        if (!result.endsWith("\""))
          result = result + "\"";

      }
    } catch (SQLException se) {
      result = name;

      if (!result.startsWith("\""))
        result = "\"" + result;

      if (!result.endsWith("\""))
        result = result + "\"";
    } finally {
      Closeables.close(ostmt);
    }

    return result;
  }


  /**
   * This method removes a leading and a trailing double quote
   * from the object name, if present
   *
   * @param -string - objectName (optionally enclosed in "")
   * @return - string
   */
  public static String stripSurroundingDoubleQuotes(String objectName) {
    String strippedStr = objectName;

    if (strippedStr.startsWith("\""))
      strippedStr = strippedStr.substring(1);

    if (strippedStr.endsWith("\""))
      strippedStr = strippedStr.substring(0, strippedStr.length() - 1);

    return strippedStr;
  }

  /**
   * This method takes a string and returns the first maxByte bytes.
   * it does not separate wide characters.
   *
   * @param str
   * @param maxByte
   * @return a string whose byte count not exceeding maxByte.
   */
  public static String getTruncatedMultiByteString(String str, int maxByte) {
    String truncatedStr = "";
    if (str == null || maxByte < 0) {
      return null;
    }

    if (str.length() == 0 || maxByte == 0) {
      return "";
    }

    Charset charset = Charset.forName("UTF-8");
    if (maxByte > str.getBytes(charset).length){
      return str;
    }

    int fullCharLen = str.length();
    int fullByteLen = str.getBytes(charset).length;

    // if all characters are single-byte,
    // because the parameter maxByte must be greater than 0 at this point,
    // the first maxByte should be good.
    if (fullCharLen == fullByteLen) {
      truncatedStr = str.substring(0, maxByte);
    } else {
      String nextCodePointStr;
      int currentCharPosition = 0;
      int totalByteCount = 0;
      boolean continueFlag = true;
      do {
        nextCodePointStr = str.substring(currentCharPosition, str.offsetByCodePoints(currentCharPosition, 1));
        totalByteCount += nextCodePointStr.getBytes(charset).length;

        if (totalByteCount > maxByte) {
          if (currentCharPosition == 0) { // at the beginning. nothing to truncate
            truncatedStr = "";
          } else {
            truncatedStr = str.substring(0, currentCharPosition);
          }

          continueFlag = false;
        } else {
          currentCharPosition += nextCodePointStr.length(); // move to the end of next code point
          if (currentCharPosition >= fullCharLen) { // at the end of the string
            truncatedStr = str;
            continueFlag = false;
          }
        }

      } while (continueFlag);
    }
    return truncatedStr;
  }
}
