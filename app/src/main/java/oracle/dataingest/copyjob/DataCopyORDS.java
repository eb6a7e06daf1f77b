package oracle.dataingest.copyjob;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import oracle.dataingest.databaseutil.DataCopyDBUtils;
import oracle.dataingest.messagequeue.DeQueue;
import oracle.dataingest.messagequeue.EnQueue;
import oracle.dataingest.messagequeue.MessageQueue;
import oracle.dataingest.messagequeue.MessagesAndParameters;
import oracle.dataingest.metadata.QueryDataTypeMapping;
import oracle.dataingest.metadata.TableColumnReader;
import oracle.dataingest.metadata.model.CloudDatabaseLink;
import oracle.dataingest.metadata.model.Column;
import oracle.dataingest.metadata.model.ColumnMatcher;
import oracle.dataingest.metadata.model.TableConstraint;
import oracle.dataingest.metadata.model.TableDetails;
import oracle.dataingest.model.ADPDIRunTimeException;
import oracle.dataingest.model.MissingTargetColumnMapException;
import oracle.dataingest.model.SourceFilter;
import oracle.dataingest.model.SourceObject;
import oracle.dataingest.model.SourceTargetColumnMapperObject;
import oracle.dataingest.model.TableStatistics;
import oracle.dataingest.parser.ValidationTokenParser;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.OracleConnection;

/**
 * Allow ORDS to use the queue-based interface to get table copy status
 * updates rather than SQLcl's report-based interface.
 *
 */
public class DataCopyORDS extends AbstractDataCopy {

  /**
   * Controller object "main loop" access to both write (enqueue) and get (dequeue)
   * messages and status to manage activity across multiple processes.
   */
  protected final MessageQueue messageQueue;

  /**
   * Controller object writer interface.
   */
  protected final EnQueue enQueue;

  /**
   * Controller object reader interface.
   */
  protected final DeQueue deQueue;

  /**
   * Utility instance for tracking source and target data type mappings.
   */
  protected final QueryDataTypeMapping queryDataTypeMapping;

  /**
   * List of tables to copy.
   */
  protected final List<SourceObject> tables;

  /**
   * Column mappings between source and target table.
   */
  protected final List<SourceTargetColumnMapperObject> columnMappings;

  /**
   * Prefix for error log table name.
   */
  protected final String errorLogTablePrefix;

  /**
   * Timestamp offset value from UTC.
   */
  protected final int timestampOffset;

  /**
   * Maximum number of rows requested (rows value in query)
   */
  protected final Long maxRows;

  /*
   * Local logger from the controller process (so that all log messages go to the
   * same log).
   */
  public DataCopyORDS(DataCopyJobTaskDetails copyJobDetails, Log ordsLogger) {
    super(ordsLogger);

    this.tables = copyJobDetails.getTables();
    this.columnMappings = copyJobDetails.getColumnMappings();
    this.errorLogTablePrefix = copyJobDetails.getErrorLogTablePrefix();
    this.timestampOffset = copyJobDetails.getTimestampOffset();
    this.maxRows = copyJobDetails.getMaxRows();

    // One queue serves both roles. enQueue and deQueue below are this same object, built over the
    // table list and the UTC offset, so writes and reads share one per-table state.
    this.messageQueue = new MessageQueue(this.tables, this.timestampOffset);

    // Acquire both writer and reader interface objects
    this.enQueue = this.messageQueue;
    this.deQueue = this.messageQueue;

    // Use for SQL type mapping
    this.queryDataTypeMapping = new QueryDataTypeMapping();
  }

  /**
   * This builds the ORDS result for the table at currentTableIndex from the copy outcome and the
   * queued messages. copyDataORDS returns its own non-null result on every return path or throws,
   * so ingestCopyResult is set before it is used below.
   */
  public IngestCopyResult run(Connection connection, Integer currentTableIndex, CloudDatabaseLink cloudDBLink) {

    IngestCopyResult ingestCopyResult = null;
    Instant startTime = Instant.now();

    hasNewTableBeenCreated = false;
    ingestCopyResult = copyDataORDS(connection, currentTableIndex, cloudDBLink);

    Instant endTime = Instant.now();
    Duration elapsedTime = Duration.between(startTime, endTime);

    // Prep return value for ORDS
    ORDSCopyResult copyResult = new ORDSCopyResult();
    copyResult.setResultCode(ingestCopyResult.getRetcode());
    copyResult.setElapsedTime(elapsedTime.toMillis());
    // hasNewTableBeenCreated is reset above and set to true in copyDataORDS, so it tells whether
    // this call created a table.
    copyResult.setCreateTable(hasNewTableBeenCreated);
    // rowCopiedCount is reset to 0 at the start of each copy pass, so it holds only this call's
    // rows.
    copyResult.setRowsCopied(rowCopiedCount);
    Map<String, List<MessageQueue.TimestampedCopyLogMessages>> allTimestampedMessages = messageQueue
        .getTimestampedCopyLogMessages();

    // Messages are keyed by owner.name, the same key copyDataORDS queues under, so both places
    // must build the key the same way.
    // With no tables there are no messages to report.
    String fullyQualObjName = tables.isEmpty() ? "" : tables.get(currentTableIndex).getOwner() + "."
        + tables.get(currentTableIndex).getName();
    List<MessageQueue.TimestampedCopyLogMessages> timestampedMessages = allTimestampedMessages
        .getOrDefault(fullyQualObjName, new ArrayList<>());
    List<MessagesAndParameters> messagesAndParameters = new ArrayList<MessagesAndParameters>();

    boolean firstOne = true;

    // The first queued message is skipped
    for (MessageQueue.TimestampedCopyLogMessages nextMessage : timestampedMessages) {

      if (!firstOne) {
        messagesAndParameters.add(new MessagesAndParameters(getDateFormatFromTimestamp(nextMessage.timestamp),
            nextMessage.logMessage, nextMessage.nameValueParameters));
      } else {
        firstOne = false;
      }
    }

    copyResult.setFinished(ingestCopyResult.isDoneFlag());
    copyResult.setMessagesAndParameters(messagesAndParameters);

    ingestCopyResult.setCopyResult(copyResult);

    // return ORDS copy result
    return ingestCopyResult;
  }

  /**
   * Track details for potential, detected Sql injection scenarios in ORDS ingest calls.
   * 
   * Avoid overly verbose stack traces and add workbook messaging entries.
   *
   * @param tableObj
   * @param lastQualifiedTableName
   * @param userFilter
   * @param injectionResultText
   */
  private void collectDetailsForSQLInjectionIssue(SourceObject tableObj, String lastQualifiedTableName,
      String userFilter, String injectionResultText) {
    // This queues the summary, the detail and a banner break, in that order, under the same table
    // key. Nothing is thrown, so the calling copy pass carries on to its normal end.
    enQueue.logCopySourceMessage(lastQualifiedTableName, "adpdcu.ADPDCU_WT_ERROR_POTENTIAL_SQL_INJECTION_SUMMARY",
        new MessagesAndParameters.NameValuePair[] {
            new MessagesAndParameters.NameValuePair("owner", tableObj.getOwner()),
            new MessagesAndParameters.NameValuePair("tableName", tableObj.getName()),
            new MessagesAndParameters.NameValuePair("userFilter", userFilter) });

    enQueue.logCopySourceMessage(lastQualifiedTableName, "adpdcu.ADPDCU_WT_ERROR_POTENTIAL_SQL_INJECTION_DETAIL",
        new MessagesAndParameters.NameValuePair[] {
            new MessagesAndParameters.NameValuePair("validationDetailError", injectionResultText) });

    // Annotate the transition to work on a new table
    enQueue.logCopySourceMessage(lastQualifiedTableName, "adpdcu.ADPDCU_WT_INFO_BANNER_BREAK",
        new MessagesAndParameters.NameValuePair[] {});
  }

  /**
   * This is an ORDS-specific variant of the inheritor of the "run" method in the
   * thread runnable class. It makes use of the new ingestSQL use of ORDS
   * dataIngest() method, and maintains the differences between the two paths (at
   * least for now).
   * 
   * @param targetConnection
   */
  @SuppressWarnings("unused")
  private IngestCopyResult copyDataORDS(Connection targetConnection, Integer currentTableIndex, CloudDatabaseLink cloudDBLink) {

    // Source and target are one connection. The source side differs only in that dbUtilsForSource
    // is built with the cloud database link.
    OracleConnection sourceConnection = (OracleConnection) targetConnection;
    Map<String, String> sourceNLSParameterValues = null;
    Map<String, String> targetNLSParameterValues = null;

    String nextTableOwner = "";
    String nextTableName = "";
    String targetTableName = "";
    boolean tableCreatedFlag = false; // need flag for both copy and remote table

    String lastQualifiedTableName = null;
    SourceObject lastSourceObj = null;
    DataCopyDBUtils dbUtilsForSource = null;
    DataCopyDBUtils dbUtilsForTarget = null;
    String processType = "";

    // Store completion code to token, generic text to message, and exit ORDS
    // processing.
    IngestCopyResult ingestCopyResult = new IngestCopyResult();

    // Note: this loop seems redundant, but it eases into parallel use by adding the
    // table to enumerate when it kicks off.
    try {
      try {
        if (tables.size() > 0) {

          lastQualifiedTableName = tables.get(currentTableIndex).getOwner() + "."
              + tables.get(currentTableIndex).getName();
          lastSourceObj = tables.get(currentTableIndex);

          // Supply max rows value
          enQueue.setMaxNumberOfRowsSetting(lastQualifiedTableName, maxRows);

          // Auto-commit is switched off for the whole copy, and no commit is issued in this
          // method.
          targetConnection.setAutoCommit(false);
          double elapsedTime = 0.0;
          int tableIndex = 0;

          // Re-use utils for source or remote table
          dbUtilsForSource = new DataCopyDBUtils(sourceConnection, messageQueue, cloudDBLink, errorLogTablePrefix, ordsLogger);

          // For target table
          dbUtilsForTarget = new DataCopyDBUtils((OracleConnection) targetConnection, messageQueue, errorLogTablePrefix, ordsLogger);

          /**********************
           * All of this is once-per-session done before any tables are processed
           *********************/

          // Get the default NLS parameter values
          sourceNLSParameterValues = dbUtilsForSource.getNLSParameterValues(tables.get(0));
          targetNLSParameterValues = dbUtilsForTarget.getNLSParameterValues(tables.get(0));

          // For the first table, wait before queuing messages
          if (tableIndex == 0) {

            // Give SQLcl a bit of time to get its "hello" message queued before adding
            // messages
            try {
              Thread.sleep(250);
            } catch (InterruptedException ignored) {
            }

            enQueue.logCopySourceMessage(lastQualifiedTableName,
                "adpdcu.ADPDCU_WT_INFO_COPY_TASK_STARTED_FOR_TABLE_MSG", new MessagesAndParameters.NameValuePair[] {
                    new MessagesAndParameters.NameValuePair("tableName", lastQualifiedTableName) });
          }

          TableDetails sourceTableDetails = null;

          int loopCount = 1;

          // Used by both for regular and remote table copy
          // Iterating back through each one from OC Data Transfer or from
          // other process until Data Ingest sets done flag or has error
          do {
            // loopCount starts at 1 and drops to 0 on the first pass, so the body runs exactly
            // once per call. A continue inside it goes to the while test and leaves the loop, and
            // the call still ends with retcode 0 and the ending message.
            loopCount -= 1;

            SourceObject tableObj = tables.get(currentTableIndex);
            rowCopiedCount = 0;
            nextTableOwner = tableObj.getOwner();
            nextTableName = tableObj.getName();
            targetTableName = tableObj.getTargetObjectName();
            // Set enqueue messages table
            lastQualifiedTableName = nextTableOwner + "." + nextTableName;
            lastSourceObj = tableObj;
            tableRowCount = 0;
            Charset charset = Charset.forName("UTF-8");
            // The limit is in UTF-8 bytes, not characters: a 50-character name made of 3-byte
            // characters is 150 bytes and is rejected. Only a message is queued and nothing is
            // thrown, so the call still finishes with retcode 0.
            if (targetTableName.getBytes(charset).length > 128) {
              int tableLen = targetTableName.getBytes(charset).length;
              enQueue.logCopySourceMessage(lastQualifiedTableName,
                  "adpdcu.ADPDCU_WT_ERROR_TARGET_TABLE_NAME_TOO_LONG", new MessagesAndParameters.NameValuePair[] {
                      new MessagesAndParameters.NameValuePair("targetTableName", targetTableName),
                      new MessagesAndParameters.NameValuePair("tableLen", Integer.toString(tableLen)) });
            } else {
              Long remoteTableSize = dbUtilsForSource.getSourceTableByteSize(tableObj);

              if (remoteTableSize > 0) {

                String formatNumberValue = dbUtilsForSource.formatNumber(remoteTableSize);
                // table size message updated
                enQueue.logCopySourceMessage(lastQualifiedTableName,
                    "adpdcu.ADPDUC_WT_INFO_SOURCE_TABLE_SIZE_MSG", new MessagesAndParameters.NameValuePair[] {
                        new MessagesAndParameters.NameValuePair("tableName", nextTableName),
                        new MessagesAndParameters.NameValuePair("byteSize", formatNumberValue) });
              }

              // Handle all table copy validation errors with exception
              try {

                processType = tableObj.getTargetTableProcessingOption();

                if ((processType == null) || (processType.length() == 0)) {

                  enQueue.logCopySourceMessage(lastQualifiedTableName,
                      "adpdcu.ADPDCU_WT_WARN_COPY_PROCESS_NULL_VALUE_GIVEN", new MessagesAndParameters.NameValuePair[] {});

                  // A missing or empty option is treated as createtable after a warning. An
                  // existing object with the target name then fails the namespace check in the
                  // default branch.
                  processType = "createtable";
                }

                // Flags to be set from return in some cases
                boolean tableExistsForCreate = false;
                boolean tableExistsForTruncate = false;
                boolean tableExistsForAppend = false;
                boolean needToCreateTargetTable = false;

                // Process section specific to each table action for table or view --------
                switch (processType) {
                case "truncatetable":
                  // The returned flag is false when there was nothing to truncate, and that leads
                  // to the table being created further down.
                  tableExistsForTruncate = dbUtilsForTarget.truncateTable(tableObj);
                  break;

                case "appendtable":
                  // NOTE: CALLER APPENDS DATA
                  // NOTE: can not create table or view with same name as append table

                  tableExistsForAppend = dbUtilsForTarget.checkIfTargetTableExists(tableObj,
                      tableObj.getTargetObjectName(), DataCopyDBUtils.TABLE_OBJECTS_ONLY);

                  break;

                case "replacetable":
                  // NOTE: RECREATES DATA for table or view with same name
                  dbUtilsForTarget.dropTable(tableObj, tableObj.getTargetObjectName(), true);

                  break;

                case "remotetable":
                  // See if a view or table already exists with that name (regular and ORDS views)
                  boolean viewExistsForCreateOrReplace = dbUtilsForTarget.checkIfTargetTableExists(tableObj,
                      targetTableName, DataCopyDBUtils.ALL_OBJECTS_BESIDES_VIEWS);

                  if (viewExistsForCreateOrReplace) {
                    enQueue.logCopySourceMessage(lastQualifiedTableName,
                        "adpdcu.ADPDCU_WT_ERROR_NAMESPACE_CONFLICT_CREATING_TARGET_VIEW",
                        new MessagesAndParameters.NameValuePair[] {
                            new MessagesAndParameters.NameValuePair("targetTableName", targetTableName) });

                    // The conflict is queued as a message first. The ADPDIRunTimeException handler
                    // at the end of the method turns this throw into a done result with retcode
                    // -1.
                    throw new ADPDIRunTimeException("", false, false);
                  }

                  break;

                case "createtable":
                default:
                  // See if a table or view already exists with that name (regular and ORDS views)
                  tableExistsForCreate = dbUtilsForTarget.checkIfTargetTableExists(tableObj, targetTableName,
                      DataCopyDBUtils.ALL_TABLE_NAMESPACE_OBJECTS);

                  if (tableExistsForCreate) {

                    enQueue.logCopySourceMessage(lastQualifiedTableName,
                        "adpdcu.ADPDCU_WT_ERROR_NAMESPACE_CONFLICT_CREATING_TARGET_TABLE",
                        new MessagesAndParameters.NameValuePair[] {
                            new MessagesAndParameters.NameValuePair("targetTableName", targetTableName) });

                    // As above, the namespace conflict message is queued before the throw, and the
                    // handler at the end of the method reports retcode -1.
                    throw new ADPDIRunTimeException("", false, false);
                  }

                  break;

                }

                // Process based on table or view and specific type of action to take
                if (!processType.equalsIgnoreCase("remotetable")) {

                  // tableExistsForTruncate stays false unless the truncatetable branch ran, so
                  // this is also true for appendtable and for unrecognised options. For
                  // truncatetable it is true only when the target was missing.
                  needToCreateTargetTable = (processType.equalsIgnoreCase("createtable"))
                      || processType.equalsIgnoreCase("replacetable") || !tableExistsForTruncate;
                }

                TableColumnReader sourceColumnReader = new TableColumnReader();

                sourceTableDetails = sourceColumnReader.getTableDetails("SOURCE", sourceConnection, tableObj,
                    columnMappings, sourceNLSParameterValues, targetNLSParameterValues, needToCreateTargetTable,
                    cloudDBLink, ordsLogger);

                List<Column> allSourceColumns = sourceTableDetails.getColumns();
                List<String> allSourceColumnNames = sourceTableDetails.getColumnNames();

                // Use filter clause to build full SQL select clause to views
                if (processType.equalsIgnoreCase("remotetable")) {
                  ValidationTokenParser.ValidationResult validationResult = whereClauseValidationCheck(tableObj,
                      lastQualifiedTableName, allSourceColumnNames);

                  // The remote view path builds its filter from the trimmed text, while the copy
                  // path below passes getFilter() as is.
                  String userWhereFilter = tableObj.getFilter().trim();
                  SourceFilter sourceFilterObj = new SourceFilter(userWhereFilter, maxRows);
                  String whereClauseFilter = sourceFilterObj.getWhereClause();

                  // A result of 0 means the filter passed validation. Anything else only queues
                  // the injection details and creates no view; the call does not fail.
                  if (validationResult.getResult() == ValidationTokenParser.VALID) {
                    createRemoteAccessView(processType, whereClauseFilter, cloudDBLink, dbUtilsForTarget, tableObj,
                        lastQualifiedTableName);
                  } else {
                    String injectionResultText = validationResult.getInjectionResultText();
                    collectDetailsForSQLInjectionIssue(tableObj, lastQualifiedTableName, userWhereFilter,
                        injectionResultText);
                  }
                } else if (!processType.equalsIgnoreCase("createtable") && !processType.equalsIgnoreCase("replacetable")
                    && columnMappings != null && columnMappings.size() != 0 || allSourceColumns.size() != 0) {

                  String userFilter = tableObj.getFilter();
                  ValidationTokenParser.ValidationResult validationResult = whereClauseValidationCheck(tableObj,
                      lastQualifiedTableName, allSourceColumnNames);

                  // Same rule as the remote path: a non-zero result blocks the copy for this
                  // table, but only messages are queued and no exception is raised.
                  if (validationResult.getResult() != ValidationTokenParser.VALID) {
                    // Do more complete treatment of errors because of possible SQL Injection
                    String injectionResultText = validationResult.getInjectionResultText();
                    collectDetailsForSQLInjectionIssue(tableObj, lastQualifiedTableName, userFilter,
                        injectionResultText);

                  } else {

                    long tableStartTime = Instant.now().toEpochMilli();

                    // Update overall number of rows processed by objects in call from ORDS;
                    // individual record numbers will be from queue message
                    enQueue.logCopySourceMessage(lastQualifiedTableName,
                        "adpdcu.ADPDCU_WT_INFO_STARTING_COPY_MSG", new MessagesAndParameters.NameValuePair[] {
                            new MessagesAndParameters.NameValuePair("tableName", lastQualifiedTableName) });

                    // Source table has columns, target table exists, continue appending data
                    if (processType.equalsIgnoreCase("appendtable")) {
                      // Error target table does not exist
                      if (!tableExistsForAppend) {
                        // This returns straight away, so the ending message and the generic
                        // success result are skipped. The starting message has already been queued
                        // for this table.
                        ingestCopyResult.setDoneFlag(true);
                        ingestCopyResult.setRetcode(-1);
                        ingestCopyResult.setMessage("Error append operation requested but target table not found");

                        return ingestCopyResult;
                      }
                    }
                    // createtable or replacetable or (truncate and no table exists)
                    else if (processType.equalsIgnoreCase("createtable") || processType.equalsIgnoreCase("replacetable")
                        || !tableExistsForTruncate) {
                      dbUtilsForTarget.createTable(sourceTableDetails, tableObj);
                      tableCreatedFlag = true;
                      hasNewTableBeenCreated = true;
                    }

                    // For target table, set details for matching (flag here is default or not)
                    TableColumnReader targetColumnReader = new TableColumnReader();
                    TableDetails targetTableDetails = targetColumnReader.getTableDetails("TARGET",
                        (OracleConnection) targetConnection, tableObj, null, sourceNLSParameterValues,
                        targetNLSParameterValues, needToCreateTargetTable, cloudDBLink, ordsLogger);

                    // Verified in same routine that table has at least one column, if not it was
                    // assumed to
                    // be a partitioned table and details were loaded from get sub partition method
                    List<Column> allTargetColumns = targetTableDetails.getColumns();

                    List<String> supportColumnIncludeList = new ArrayList<String>();

                    // Use string builders in both mapping and non-mapping logic
                    StringBuilder sourceColumnNamesStrBuilder = new StringBuilder();
                    StringBuilder targetColumnNamesStrBuilder = new StringBuilder();

                    SortedMap<Column, Column> columnMap = new TreeMap<>();
                    int numberOfMappedColumns = 0;

                    // First case, matching for mapped names that are not null
                    if ((!processType.equalsIgnoreCase("createtable") && !processType.equalsIgnoreCase("replacetable"))
                        && columnMappings != null && columnMappings.size() != 0) {

                      // Note: this allows use of EnquoteName
                      for (SourceTargetColumnMapperObject nextColumnMap : columnMappings) {
                        String sourceColumnName = nextColumnMap.getSourceColumn();

                        sourceColumnName = DataCopyDBUtils.EnquoteName(sourceConnection, sourceColumnName);
                        sourceColumnNamesStrBuilder.append(sourceColumnName);
                        sourceColumnNamesStrBuilder.append(",");

                        String targetColumnName = nextColumnMap.getTargetColumn();
                        targetColumnName = DataCopyDBUtils.EnquoteName((OracleConnection) targetConnection,
                            targetColumnName);
                        targetColumnNamesStrBuilder.append(targetColumnName);
                        targetColumnNamesStrBuilder.append(",");
                      }

                      // Cleanup
                      sourceColumnNamesStrBuilder.deleteCharAt(sourceColumnNamesStrBuilder.length() - 1);
                      targetColumnNamesStrBuilder.deleteCharAt(targetColumnNamesStrBuilder.length() - 1);
                    } else {

                      // Show ability to automapping column names
                      ColumnMatcher matcher = new ColumnMatcher(allSourceColumns, allTargetColumns,
                          sourceNLSParameterValues, targetNLSParameterValues, supportColumnIncludeList,
                          new ArrayList<String>());

                      // A missing target match only skips this table. Messages are queued, and
                      // continue ends the single pass with a success result.
                      try {
                        columnMap = matcher.generateSourceToTargetColumnMap();
                      } catch (MissingTargetColumnMapException mtcme) {

                        // no columns
                        enQueue.logCopySourceMessage(lastQualifiedTableName,
                            "adpdcu.ADPDCU_WT_ERROR_UNABLE_TO_COPY_TABLE",
                            new MessagesAndParameters.NameValuePair[] {
                                new MessagesAndParameters.NameValuePair("targetTableName",
                                    tableObj.getTargetObjectName()),
                                new MessagesAndParameters.NameValuePair("errorMessage",
                                    mtcme.getLocalizedMessage()) });

                        enQueue.logCopySourceMessage(lastQualifiedTableName,
                            "adpdcu.ADPDCU_WT_INFO_BANNER_BREAK", new MessagesAndParameters.NameValuePair[] {});

                        // error already reported to table, loop back for next table in list
                        continue;
                      }

                      // Check above should catch the missing matches result, but cover here in any
                      // case
                      numberOfMappedColumns = columnMap.size();

                      if (numberOfMappedColumns == 0) {

                        //  no columns
                        enQueue.logCopySourceMessage(lastQualifiedTableName,
                            "adpdcu.ADPDCU_WT_ERROR_NO_MAPPED_COLUMNS", new MessagesAndParameters.NameValuePair[] {
                                new MessagesAndParameters.NameValuePair("targetTableName",
                                    tableObj.getTargetObjectName()) });

                        enQueue.logCopySourceMessage(lastQualifiedTableName,
                            "adpdcu.ADPDCU_WT_INFO_BANNER_BREAK", new MessagesAndParameters.NameValuePair[] {});

                        // error already reported to table, so just skip to next
                        continue;
                      }

                      Column sourceColumn;
                      Column targetColumn;
                      // Generate column mapping before call to insert query
                      for (Map.Entry<Column, Column> mapEntry : columnMap.entrySet()) {
                        sourceColumn = mapEntry.getKey();

                        String sourceColumnName = sourceColumn.getName();
                        sourceColumnName = DataCopyDBUtils.EnquoteName(sourceConnection, sourceColumnName);
                        sourceColumnNamesStrBuilder.append(sourceColumnName);
                        sourceColumnNamesStrBuilder.append(",");
                      }

                      // Cleanup
                      sourceColumnNamesStrBuilder.deleteCharAt(sourceColumnNamesStrBuilder.length() - 1);

                      // Both loops walk the same TreeMap in its key order, so the n-th source name
                      // and the n-th target name always form one mapped pair. Building the two
                      // lists from different collections would misalign the insert column lists.
                      for (Map.Entry<Column, Column> mapEntry : columnMap.entrySet()) {
                        targetColumn = mapEntry.getValue();
                        String targetColumnName = targetColumn.getName();
                        targetColumnName = DataCopyDBUtils.EnquoteName((OracleConnection) targetConnection,
                            targetColumnName);
                        targetColumnNamesStrBuilder.append(targetColumnName);
                        targetColumnNamesStrBuilder.append(",");
                      }

                      // Cleanup
                      targetColumnNamesStrBuilder.deleteCharAt(targetColumnNamesStrBuilder.length() - 1);
                    }

                    String sourceTableOwner = tableObj.getOwner();
                    String sourceTableName = tableObj.getName();

                    sourceTableOwner = DataCopyDBUtils.EnquoteName((OracleConnection) targetConnection, sourceTableOwner);
                    sourceTableName = DataCopyDBUtils.EnquoteName((OracleConnection) targetConnection, sourceTableName);

                    // Call method to copy specific table data
                    SourceFilter sourceFilterObj = new SourceFilter(userFilter, maxRows);
                    // The filter and maxRows are combined into the WHERE clause passed to the link
                    // copy, the same way the remote view path builds its clause.
                    String whereClause = sourceFilterObj.getWhereClause();

                    // Question here: should BFILE or RAW or other unsupported types default to null
                    // value to allow the table to be created in this case? (else fail on insert)
                    Boolean skipUnsupportedColumns = !isErrorLogTableFullySupported(columnMap);

                    try {
                      dbUtilsForTarget.recreateDataLoadingErrorLogTable(tableObj, skipUnsupportedColumns);
                    } catch (ADPDIRunTimeException existingException) {

                      throw existingException;
                    }

                    // Rows are copied only over a database link. Without a link name set, no rows
                    // move and the call fails with retcode -1.
                    if (cloudDBLink.isLinkNameSet()) {
                      String qtargetTableName = DataCopyDBUtils.EnquoteName((OracleConnection) targetConnection,
                          targetTableName);

                      // This is a local constant that is always true, so checkIfAnyDataErrors
                      // below always runs.
                      boolean errorLogTableSupported = true;

                      // Local or SQLcl-based or ORDS-based (all paths are the same for local copy);
                      // see if column types indicate that causes error forwarding to fail also (until
                      // they are added to log table creation as well)
                      rowCopiedCount = dbUtilsForTarget.copyDataUsingDBLink(tableObj, qtargetTableName,
                          targetColumnNamesStrBuilder, sourceTableOwner, sourceTableName, sourceColumnNamesStrBuilder, "",
                          sourceFilterObj, whereClause, cloudDBLink, errorLogTableSupported);

                      // Done processing source table
                      long end = Instant.now().toEpochMilli();
                      // Milliseconds are converted to seconds; for example, 1234 ms becomes 1.234.
                      elapsedTime = ((double) end - (double) tableStartTime) / 1000.0;
                      elapsedTime = roundToMillisecond(elapsedTime);

                      enQueue.setTableCopied(lastQualifiedTableName, true);
                      enQueue.setElapsedTimes(lastQualifiedTableName, elapsedTime);
                      enQueue.setRowsInserted(lastQualifiedTableName, rowCopiedCount);
                      enQueue.logCopySourceMessage(lastQualifiedTableName,
                          "adpdcu.ADPDCU_WT_INFO_COPY_TABLE_COMPLETE_MSG", new MessagesAndParameters.NameValuePair[] {
                              new MessagesAndParameters.NameValuePair("tableName", lastQualifiedTableName),
                              new MessagesAndParameters.NameValuePair("elapsedTime", Double.toString(elapsedTime)) });

                      boolean errorRowsFound = false;

                      if (errorLogTableSupported) {
                        errorRowsFound = dbUtilsForTarget.checkIfAnyDataErrors(tableObj);
                      }

                      String formatRowCountValue = dbUtilsForSource.formatNumber(rowCopiedCount);

                      enQueue.logCopySourceMessage(lastQualifiedTableName,
                          "adpdcu.ADPDCU_WT_INFO_SOURCE_TABLE_ROWS_PROCESSED_MSG",
                          new MessagesAndParameters.NameValuePair[] {
                              new MessagesAndParameters.NameValuePair("rowsProcessed", formatRowCountValue) });

                      if (!errorRowsFound) {
                        enQueue.logCopySourceMessage(lastQualifiedTableName,
                            "adpdcu.ADPDCU_WT_INFO_SOURCE_TABLE_INSERTED_ROWS_MSG",
                            new MessagesAndParameters.NameValuePair[] {
                                new MessagesAndParameters.NameValuePair("insertedRowCount", formatRowCountValue) });
                      }

                      if (errorRowsFound) {
                        // The prefix can push a name that passed the 128-byte check above past the
                        // limit. For example, a 126-byte name with a 5-byte prefix is 131 bytes
                        // before truncation.
                        String errorLogTableName = errorLogTablePrefix + targetTableName;
                        // use 128 bytes for both classic and extended object name size
                        // still might be an issue for UTF-16 strings
                        errorLogTableName = DataCopyDBUtils.getTruncatedMultiByteString(errorLogTableName, 128);

                        enQueue.logCopySourceMessage(lastQualifiedTableName,
                            "adpdcu.ADPDCU_WT_INFO_SOURCE_TABLE_ERROR_ROWS_MSG",
                            new MessagesAndParameters.NameValuePair[] {
                                new MessagesAndParameters.NameValuePair("errortablename", errorLogTableName) });
                      }

                      // Add message to workbook session log to track the end of each table
                      enQueue.logCopySourceMessage(lastQualifiedTableName,
                          "adpdcu.ADPDCU_WT_INFO_FINISHED_COPYING_TABLE_MSG",
                          new MessagesAndParameters.NameValuePair[] {
                              new MessagesAndParameters.NameValuePair("tableName", lastQualifiedTableName) });

                      enQueue.logCopySourceMessage(lastQualifiedTableName,
                          "adpdcu.ADPDCU_WT_INFO_BANNER_BREAK", new MessagesAndParameters.NameValuePair[] {});

                      // Need to add or replace primary or foreign key constraints to a new target
                      // table
                      if (tableCreatedFlag) {
                        List<TableConstraint> constraints = sourceTableDetails.getTableConstraints();
                        dbUtilsForTarget.addTargetTableConstraints(tableObj, constraints);
                      }
                    } else {
                      throw new ADPDIRunTimeException("No database link name given to copy the rows of "
                          + lastQualifiedTableName + " over", null, true);
                    }
                  }
                } else {

                  // Send warning to workbook display and go to next table
                  enQueue.logCopySourceMessage(lastQualifiedTableName,
                      "adpdcu.ADPDCU_WT_ERROR_NO_MATCHED_SOURCE_COLUMNS",
                      new MessagesAndParameters.NameValuePair[] {
                          new MessagesAndParameters.NameValuePair("nextTableOwner", nextTableOwner),
                          new MessagesAndParameters.NameValuePair("nextTableName", nextTableName) });
                }
              } catch (Exception e) {
                throw e;
              }
              // Save all exception for top level exit only
              catch (Throwable ex) {
                throw ex;
              }
            }

          } while (loopCount > 0);

          // Show completion for ORDS (but not for SQLcl)
          // lastQualifiedTableName same as last table finished in the loop-break case
          if (lastSourceObj != null) {
            enQueue.logCopySourceMessage(lastQualifiedTableName, "adpdcu.ADPDCU_WT_INFO_COPY_TASK_ENDING_MSG",
                new MessagesAndParameters.NameValuePair[] {});
          }

          // Separate ADPDIRuntimeErrors from exceptions from ORDS in this case
          ingestCopyResult.setDoneFlag(true);
          ingestCopyResult.setRetcode(0);
          ingestCopyResult.setMessage("Data Ingest Completed");
          ingestCopyResult.setException(null);

          return ingestCopyResult;

        } else {
          ingestCopyResult.setDoneFlag(true);
          ingestCopyResult.setRetcode(0);
          ingestCopyResult.setMessage("No table found in SourceObject");

          return ingestCopyResult;
        }
      } catch (ADPDIRunTimeException adpdiRunTimeException) {

        String errorMsg = adpdiRunTimeException.getLocalizedMessage();

        // Lock in minimum values for empty table to avoid null fields in updates
        TableStatistics tableStats = new TableStatistics();

        tableStats.setOutputAverageRowLength(0);
        tableStats.setOutputNumberOfRows(0L);

        enQueue.setComputedTableStats(lastQualifiedTableName, tableStats);

        if (adpdiRunTimeException.isAddLogErrorMessageOnExit()) {
          enQueue.logCopySourceMessage(lastQualifiedTableName, "adpdcu.ADPDCU_WT_ERROR_COPYING_TABLE_MSG",
              new MessagesAndParameters.NameValuePair[] {
                  new MessagesAndParameters.NameValuePair("tableName", lastQualifiedTableName),
                  new MessagesAndParameters.NameValuePair("errorMsg", errorMsg) });
        }

        ingestCopyResult.setDoneFlag(true);
        ingestCopyResult.setRetcode(-1);
        ingestCopyResult.setMessage("Error message: " + errorMsg);

        // Need to get details to queue messaging table to debug as well
        if (adpdiRunTimeException.isThrowExceptionToORDS()) {
          ingestCopyResult.setException(adpdiRunTimeException);

          return ingestCopyResult;
        } else {
          // No stack trace to return
          ingestCopyResult.setException(null);
          return ingestCopyResult;
        }
      } catch (Exception e) {

        ingestCopyResult.setDoneFlag(true);
        ingestCopyResult.setRetcode(-1);
        ingestCopyResult.setMessage("Error message: " + e.getLocalizedMessage());
        ingestCopyResult.setException(e);

        return ingestCopyResult;
      }

    } catch (Throwable e) {
      throw e;
    }
  }

  /**
   * Use the internal routine to run and add messages to track creation time and
   * view name and execution result message.
   * 
   * @param processType
   * @param whereClauseFilter
   * @param cloudDBLink
   * @param dbUtilsForTarget
   * @param tableObj
   * @param lastQualifiedTableName
   * @throws ADPDIRunTimeException
   */
  private void createRemoteAccessView(String processType, String whereClauseFilter, CloudDatabaseLink cloudDBLink,
      DataCopyDBUtils dbUtilsForTarget, SourceObject tableObj, String lastQualifiedTableName)
      throws ADPDIRunTimeException {

    // Use similar messages as direct local table copy
    long viewStartTime = Instant.now().toEpochMilli();

    // With no link name set, the view is created with an empty link name.
    String databaseLinkNameToUse = "";
    String remoteViewName = tableObj.getTargetObjectName();

    if (cloudDBLink.isLinkNameSet()) {
      databaseLinkNameToUse = cloudDBLink.getName();
    }

    dbUtilsForTarget.createViewForRemoteTable(tableObj, databaseLinkNameToUse, whereClauseFilter);

    // Post-processing after copying table for remote views
    long endTime = Instant.now().toEpochMilli();
    // The elapsed time covers only the view creation, in seconds rounded by roundToMillisecond;
    // for example, 845 ms gives 0.845.
    double elapsedTime = ((double) endTime - (double) viewStartTime) / 1000.0;
    elapsedTime = roundToMillisecond(elapsedTime);

    // Update messages for live reporting on web + session + log files
    enQueue.setTableCopied(lastQualifiedTableName, true);
    enQueue.setElapsedTimes(lastQualifiedTableName, elapsedTime);

    // Indicate table creation time
    enQueue.logCopySourceMessage(lastQualifiedTableName, "adpdcu.ADPDCU_WT_INFO_REMOTE_VIEW_CREATE_MSG",
        new MessagesAndParameters.NameValuePair[] {
            new MessagesAndParameters.NameValuePair("tableName", lastQualifiedTableName),
            new MessagesAndParameters.NameValuePair("elapsedTime", Double.toString(elapsedTime)) });

    enQueue.logCopySourceMessage(lastQualifiedTableName,
        "adpdcu.ADPDCU_WT_INFO_FINISH_CREATING_VIEW_MSG", new MessagesAndParameters.NameValuePair[] {
            new MessagesAndParameters.NameValuePair("remoteViewName", remoteViewName) });

    enQueue.logCopySourceMessage(lastQualifiedTableName,
        "adpdcu.ADPDCU_WT_INFO_BANNER_BREAK", new MessagesAndParameters.NameValuePair[] {});
  }

  /**
   * Only verify the where filter for potential SQL injection threats.
   * 
   * @param tableObj
   * @param lastQualifiedTableName
   * @param allSourceColumnNames
   * @return
   */
  private ValidationTokenParser.ValidationResult whereClauseValidationCheck(SourceObject tableObj,
      String lastQualifiedTableName, List<String> allSourceColumnNames) {

    // Get user filter values
    String userWhereFilter = tableObj.getFilter();

    // Validate the user filter clause
    ValidationTokenParser tokenParser = new ValidationTokenParser(userWhereFilter, allSourceColumnNames);

    ValidationTokenParser.ValidationResult validationResult = tokenParser.validate();

    return validationResult;
  }

  private boolean hasNewTableBeenCreated = false;
}
