/*
 * Handles a POST whose JSON body names an owner, a table, an optional filter and an optional
 * database link, and reports whether the filter can be used on that table. The request first
 * passes parameter checks in securityCheck. Then getColumnNames loads the table's visible columns
 * through the link, and a token parser checks the filter against those names. Only a filter the
 * parser accepts is run in a one-row query, where a database error replaces the parser's result.
 * The outcome is written back as JSON from a ValidationResult.
 */
package oracle.dataingest.ords.whereclausefilter;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.json.Json;
import javax.json.JsonObject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dataingest.databaseutil.DataCopyDBUtils;
import oracle.dataingest.metadata.model.CloudDatabaseLink;
import oracle.dataingest.model.ADPDIRunTimeException;
import oracle.dataingest.model.SourceObject;
import oracle.dataingest.parser.ValidationTokenParser;
import oracle.dataingest.security.ParameterSecurityCheck;
import oracle.dbtools.common.json.ObjectMapper;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;

/**
 * This is an ords entry point for copy data feature support to validate where clause that user
 * input via sql injection checking.
 */
@Dispatches(@PathTemplate(value = "/_adpdi/whereclausevalidation", methods = "POST"))
@RequiresPrivilege(value = "oracle.dbtools.auth.privileges.builtin.ResourceModules")
@EnabledBy(value = {"feature.sdw"})
@Provides
@Priority(value = 5)
public class ADPDIWhereClauseValidation extends HttpServlet {

  // Single injected connection used by the checks, the column lookup and the test query; it is
  // cast to Oracle JDBC types throughout.
  private final Connection conn;
  private final Log log;

  private final ObjectMapper jsonMapper;
  // Built once per servlet instance and used only to open the response generator in reportResults.
  private final JsonFactory jsonFactory;
  private static final long serialVersionUID = -7142806878758849926L;

  @Inject
  ADPDIWhereClauseValidation(@Named("ords") Connection conn,
                             Log log,
                             ObjectMapper jsonMapper
  ) {
    this.conn = conn;
    this.log = log;
    this.jsonMapper = jsonMapper;
    this.jsonFactory = new JsonFactory();
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException, ADPDIRunTimeException {
    final String OWNER_PAYLOAD_PARAM = "owner";
    final String TABLE_NAME_PAYLOAD_PARAM = "tableName";
    final String FILTER_PAYLOAD_PARAM = "filter";
    final String LINK_NAME_PAYLOAD_PARAM = "linkName";
    String owner;
    String tableName;
    String filter;
    String dataPayload = getPayloadBody(req);
    // The body must be one JSON object; owner and tableName are read without a default, so a
    // missing key throws before any check runs.
    JsonObject payloadBody = Json.createReader(new StringReader(dataPayload)).readObject();
    owner = payloadBody.getString(OWNER_PAYLOAD_PARAM);
    tableName = payloadBody.getString(TABLE_NAME_PAYLOAD_PARAM);

    // A missing filter becomes the empty string, so later length tests and the query builder never
    // see null.
    filter = payloadBody.getString(FILTER_PAYLOAD_PARAM, null);
    if(filter != null)
      filter = filter.trim();
    else
      filter = "";
    String pdbCloudLinkName = payloadBody.getString(LINK_NAME_PAYLOAD_PARAM, null);

    OracleResultSet rs = null;
    boolean sqlSyntaxErrorFlag = false;
    ValidationResult validationResult = null;

    // The checks receive the raw link name; it is enquoted only afterwards, for use in SQL text.
    boolean secResult = securityCheck(owner, tableName, filter, pdbCloudLinkName, conn);
    if(!secResult) {
      throw new ServletException("Security Check failed, invalid parameter value found");
    }

    if (pdbCloudLinkName != null && pdbCloudLinkName.length() > 0) {
      pdbCloudLinkName = DataCopyDBUtils.EnquoteName((OracleConnection) conn, pdbCloudLinkName);
    }

    CloudDatabaseLink cloudDBLink = new CloudDatabaseLink(pdbCloudLinkName);

    // Names come back already enquoted and ordered by column id, and they form the set of names
    // the parser lets the filter use.
    List<String> columnNames = getColumnNames(owner, tableName, cloudDBLink);

    ValidationTokenParser tokenParser = new ValidationTokenParser(filter, columnNames);
    ValidationTokenParser.ValidationResult result = tokenParser.validate();

    // Only a VALID parser result reaches the database; any other result is reported as the parser
    // returned it.
    if (result.getResult() == ValidationTokenParser.VALID) {

      String qOwner = DataCopyDBUtils.EnquoteName((OracleConnection) conn, owner);
      String qTableName = DataCopyDBUtils.EnquoteName((OracleConnection) conn, tableName);
      // The joiner is chosen from the trimmed filter, before any WHERE prefix is stripped. For
      // example, filter x > 1 gives "where x > 1 and rownum < 2", while an empty filter gives
      // "where rownum < 2".
      String rowNumFilter = "";
      if (filter.length() > 0) {
        rowNumFilter = " and rownum < 2";
      } else {
        rowNumFilter = " rownum < 2";
      }

      // A leading WHERE, in any case, is dropped because the query already supplies one, so "where
      // a = 1" becomes "a = 1". The length must be above five, so the bare word WHERE is kept.
      if (filter.length() > 5 && filter.substring(0, 5).toUpperCase().equals("WHERE")) {
        filter = filter.substring(5).trim();
      }
      // Run the filter against at most one row so the database reports any syntax error
      StringBuilder sqlQryBuilder = new StringBuilder();
      sqlQryBuilder.append("select * from ")
              .append(qOwner)
              .append(".")
              .append(cloudDBLink.appendDBLinkName(qTableName))
              .append(" where ")
              .append(filter)
              .append(rowNumFilter);

     // Fetching inside the try means errors raised during execution or fetch both reach the catch;
     // rownum < 2 limits the work to one row.
     try (OraclePreparedStatement ps = (OraclePreparedStatement) conn.prepareStatement(sqlQryBuilder.toString())) {
         rs = (OracleResultSet) ps.executeQuery();
         while (rs.next()) { }
      } catch (SQLException se) {
        sqlSyntaxErrorFlag = true;
       // A database error replaces the parser's outcome with code 4 and the driver's message, and
       // the flag selects which text is reported below.
       result.setResult(4);
       result.setValidationResultText(se.getLocalizedMessage());
      } finally {
        Closeables.close(rs);
      }
    }
    // Without a database error the reply carries the parser's injection text and the invalid
    // token's value; after one, it carries the database message and an empty token.
    if(!sqlSyntaxErrorFlag) {
      validationResult = new ValidationResult(result.getResult(),
              result.getInjectionResultText(), result.getInvalidToken().getValue());
    }else{
      validationResult = new ValidationResult(result.getResult(),
              result.getValidationResultText(), "");
    }

    resp.setContentType("application/json");
    resp.setCharacterEncoding("UTF-8");

    reportResults(req, resp, validationResult);
  }

  // Reads the table's columns from ALL_TAB_COLS through the link, matching owner and name exactly,
  // and returns them enquoted. Hidden rows are skipped, and so is any visible row whose column_id
  // equals that of the last hidden or last added row. Trace with rows (A,1,NO), (B,2,YES),
  // (C,2,NO), (D,3,NO): A is added, B sets last to 2, C matches 2 and is skipped, D is added,
  // giving [A, D].
  private List<String> getColumnNames(String owner, String tableName, CloudDatabaseLink cloudDBLink) throws InternalServerException {
    List<String> columnNames = new ArrayList<>();
    StringBuilder sqlMetadataQryBuilder = new StringBuilder();
    sqlMetadataQryBuilder.append("select column_name, column_id, hidden_column from ")
            .append(cloudDBLink.appendDBLinkName("SYS.ALL_TAB_COLS"))
            .append(" where owner COLLATE BINARY = ? COLLATE BINARY and")
            .append(" table_name COLLATE BINARY = ? COLLATE BINARY")
            .append(" order by column_id asc, data_type_owner asc nulls last");
    OracleResultSet rs = null;
    Integer lastColumnId = 0;
    Integer currentColumnId = 0;
    final String COLUMN_NAME_PARAM = "column_name";
    final String COLUMN_ID_PARAM = "column_id";
    final String HIDDEN_COLUMN_PARAM = "hidden_column";

    try (OraclePreparedStatement ps  = (OraclePreparedStatement) conn.prepareStatement(sqlMetadataQryBuilder.toString())){
      ps.setString(1, owner);
      ps.setString(2, tableName);
      rs = (OracleResultSet) ps.executeQuery();

      while(rs.next()) {
        String columnName = rs.getString(COLUMN_NAME_PARAM);
        int columnId = rs.getInt(COLUMN_ID_PARAM);
        String hiddenColumn = rs.getString(HIDDEN_COLUMN_PARAM);
        if(hiddenColumn != null && hiddenColumn.equalsIgnoreCase("YES")) {
            currentColumnId = columnId;
            lastColumnId = currentColumnId;
            continue;
          }else{
            // currentColumnId stays 0 until a row is seen, so the first visible row is never
            // compared; a null column_id reads as 0 from getInt.
            if(currentColumnId > 0) {
              currentColumnId = columnId;
              if (currentColumnId.equals(lastColumnId)) {
                continue;
              }
            }
            currentColumnId = columnId;
          }

        columnName = DataCopyDBUtils.EnquoteName((OracleConnection) conn, columnName);
        columnNames.add(columnName);

        lastColumnId = currentColumnId;
      }

    } catch (SQLException se) {
      throw new InternalServerException(se, new Reason[0]);
    } finally {
      Closeables.close(rs);
    }

    return columnNames;
  }

  // Writes the result through the mapper into a generator on the response writer; the generator
  // closes with the try, and write failures become a server error.
  private void reportResults(HttpServletRequest req, HttpServletResponse resp, ValidationResult validationResult) {
    try (JsonGenerator json = jsonFactory.createGenerator(resp.getWriter())) {
      resp.setContentType(ContentTypes.JSON.mediaType());
      jsonMapper.writeValue(json, validationResult);
    } catch (IOException e) {
      throw new InternalServerException(e, new Reason[0]);
    }
  }

  // Returns false at once if the link name fails its check, or if it is non-empty and names no
  // existing link. Otherwise schema, table and where clause are each checked, all three running
  // even after one fails, and the table's existence through the link is tested only when all pass.
  private boolean securityCheck(String owner, String tableName, String whereClause,
                             String pdbCloudLinkName, Connection sourceConnection) throws ADPDIRunTimeException {

    boolean secResult = true;
    CloudDatabaseLink cloudDBLink = new CloudDatabaseLink(pdbCloudLinkName);
    // Only this first check allows an empty value, since the link is optional; the checks that
    // follow disallow empty values.
    ParameterSecurityCheck psc = new ParameterSecurityCheck(pdbCloudLinkName, "DATABASE_LINK", true, "", log);
    if (!psc.checkParameter()) {
      secResult = false;
    } else {
      psc.setEmptyAllowed(false);
      psc.setConnection(sourceConnection);
      if (pdbCloudLinkName != null && pdbCloudLinkName.length() > 0) {
        psc.setParameterType("DATABASE_LINK");
        psc.setParameterValue(pdbCloudLinkName);
        secResult = psc.checkIfDatabaseLinkExists(pdbCloudLinkName);
        if(!secResult) {
          return false;
        }
      }

      psc.setParameterType("SCHEMA");
      psc.setParameterValue(owner);
      if (!psc.checkParameter()) {
        secResult = false;
      }
      psc.setParameterType("TABLE");
      psc.setParameterValue(tableName);
      if (!psc.checkParameter()) {
        secResult = false;
      }
      psc.setParameterType("WHERE_CLAUSE");
      psc.setParameterValue(whereClause);
      if (!psc.checkParameter()) {
        secResult = false;
      }
      if (secResult) {
        SourceObject tableObj = new SourceObject();
        tableObj.setOwner(owner);
        tableObj.setName(tableName);
        psc.setTableObj(tableObj);

        if(!psc.checkSourceOwnerAndTableNameExists(tableObj, cloudDBLink)) {
          secResult = false;
        }
      }
    }
    return secResult;
  }

  // readLine drops line terminators, so the body's lines are joined with nothing between them.
  public static String getPayloadBody(HttpServletRequest request) throws IOException {
    String data;
    StringBuilder buffer = new StringBuilder();
    BufferedReader reader = request.getReader();
    String line;
    while ((line = reader.readLine()) != null) {
      buffer.append(line);
    }
    data = buffer.toString();
    return data;
  }

  // Reply body: result is the parser's code or 4 after a database error, message is the matching
  // text, and invalidTokenStr is the offending token or empty.
  protected static class ValidationResult {
    int result;
    String message;
    String invalidTokenStr;

    public ValidationResult(){}

    public ValidationResult(int result, String message, String invalidTokenStr) {
      this.result = result;
      this.message = message;
      this.invalidTokenStr = invalidTokenStr;
    }

    public String getInvalidTokenStr() {
      return invalidTokenStr;
    }

    public String getMessage() {
      return message;
    }

    public int getResult() {
      return result;
    }

    public void setInvalidTokenStr(String invalidTokenStr) {
      this.invalidTokenStr = invalidTokenStr;
    }

    public void setMessage(String message) {
      this.message = message;
    }

    public void setResult(int result) {
      this.result = result;
    }

  }
}
