package oracle.dbtools.sdw;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.UnsupportedMediaTypeException;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.script.InputRecognizer;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.SQLProcess;
import oracle.dbtools.rest.script.model.SQLRequest;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.rest.script.model.bind.SQLBind;
import oracle.dbtools.restsql.SQLServlet;
import oracle.dbtools.restsql.input.JSONRecognizer;
import oracle.dbtools.restsql.util.binds.DataValueBindConverter;

import org.apache.commons.fileupload.util.Streams;

/**
 * Support for Autotrace in SQL editor.
 */

@Dispatches({ @PathTemplate(value = "/_sdw/_services/autotrace/", methods = { "POST" }, requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules") })

@EnabledBy(value = "feature.sdw")

@Provides

@Priority(value = 5)

public class SDWAutotrace extends HttpServlet {

    private final static long serialVersionUID = 3213888247175517841L;

    // Script to enable full statistics collection during execution (for SQL editor)
    private static final String AUTOTRACE_SESSION_SETUP = "begin\n"
                                                          + " execute immediate 'alter session set statistics_level=ALL';\n"
                                                          +
                                                          " execute immediate 'alter session set TIMED_STATISTICS = TRUE';\n"
                                                          + " end;";

    // Script to restore the default statistics level (for SQL editor)
    private static final String AUTOTRACE_SESSION_RESTORE = "begin\n"
                                                            +
                                                            " execute immediate 'alter session set statistics_level=TYPICAL';\n"
                                                            + " end;";

    // Query that gets autotrace values
    private static final String AUTOTRACE_STATEMENT = "select name,value, ROW_NUMBER() OVER (ORDER BY pt.STATISTIC#) num from V$STATNAME sn, V$mystat"
                                                      + " pt where sn.STATISTIC# = pt.STATISTIC# order by lower(name)";

    // Name of JSON request/response item
    private static final String AT_NAME_KEY = "name";

    // Name of JSON request/response item
    private static final String AT_VALUE_KEY = "value";

    // Name of the JSON response field having the array of autotrace stats
    private static final String RESP_ITEMS_KEY = "items";

    // Name of the JSON response field having the array of errors
    private static final String ERR_ITEMS_KEY = "errors";

    // Name of the JSON response field having the error code
    private static final String ERR_CODE_ITEMS_KEY = "errorCode";

    // Name of the JSON response field having the error details
    private static final String ERR_DETAIL_ITEMS_KEY = "errorDetails";

    private final Connection conn;

    private final JSONStreams json;

    private final JDBCStatements jdbc;

    private final Statements stmts;

    private final Log LOG;

    private final SQLDependencies sqlDeps;

    private final JSONObjects jsonObjects;

    private final JSONStreams jsonStreams;


    @Inject
    SDWAutotrace(Connection conn, JDBCStatements jdbc, Statements stmts, JSONStreams json, Log log, JSONObjects jsonObjects,
        JSONStreams jsonStreams, SQLDependencies sqlDeps) {
        this.conn = conn;
        this.jdbc = jdbc;
        this.json = json;
        this.stmts = stmts;
        this.LOG = log;
        this.jsonObjects = jsonObjects;
        this.jsonStreams = jsonStreams;
        this.sqlDeps = sqlDeps;

    }


    /**
     * Get list of autotrace values for the current session.
     * 
     * @return the autotrace values mapped by their statistic row number
     * @throws SQLException
     *             in case of SQL error
     */
    private Map<BigDecimal, AutotraceEntry> getInitialAutotraceMap() throws SQLException {
        // Keys are the ROW_NUMBER over STATISTIC#. The two snapshots line up key for key only
        // while the session lists the same set of statistics.
        Map<BigDecimal, AutotraceEntry> autotraceMap = new HashMap<BigDecimal, AutotraceEntry>();
        // get autotrace values at this time and record name and number stats as map
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            // V$mystat holds statistics for the current session only, so this must run on the
            // session that executes the user statement.
            preparedStatement = conn.prepareStatement(AUTOTRACE_STATEMENT);
            resultSet = preparedStatement.executeQuery();

            while (resultSet.next()) {
                BigDecimal key = resultSet.getBigDecimal("NUM");
                BigDecimal value = resultSet.getBigDecimal("VALUE");
                String name = resultSet.getString("NAME");

                AutotraceEntry entry = new AutotraceEntry();
                entry.name = name;
                entry.value = value;

                autotraceMap.put(key, entry);
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            Closeables.close(preparedStatement);
            Closeables.close(resultSet);
        }

        return autotraceMap;
    }

    /**
     * Get difference between the given map and the current value of the autotrace values
     * 
     * @param autotraceMap
     *            the previously recorded autotrace values
     * @return the given map holding only the values that increased
     * @throws SQLException
     *             in case of SQL error
     */
    private Map<BigDecimal, AutotraceEntry> getAutotraceSubtraction(Map<BigDecimal, AutotraceEntry> autotraceMap)
        throws SQLException {
        // The passed map is modified in place and returned, so the caller's map and the result are
        // the same object.
        PreparedStatement preparedStatement = conn.prepareStatement(AUTOTRACE_STATEMENT);
        ResultSet resultSet = preparedStatement.executeQuery();

        try {
            // get autotrace values at this time and subtract stats from previous map
            while (resultSet.next()) {
                BigDecimal key = resultSet.getBigDecimal("NUM");
                BigDecimal value = resultSet.getBigDecimal("VALUE");
                String name = resultSet.getString("NAME");

                AutotraceEntry oldEntry = autotraceMap.get(key);
                // A statistic whose key is not in the first snapshot is kept with its full current
                // value, not a difference.
                if (oldEntry == null) {
                    // if there is no old stat entry add to map of results
                    AutotraceEntry entry = new AutotraceEntry();
                    entry.name = name;
                    entry.value = value;
                    autotraceMap.put(key, entry);
                } else {
                    // subtract the previous value; statistics that did not increase are dropped
                    BigDecimal oldValue = oldEntry.value;

                    BigDecimal subtraction = value.subtract(oldValue);

                    // Deltas below 1 are removed, so unchanged statistics disappear. For example,
                    // 120 before and 120 after gives 0 and is dropped, while 120 then 125 is kept
                    // as 5.
                    if (subtraction.compareTo(BigDecimal.ONE) < 0) {
                        autotraceMap.remove(key);
                    } else {
                        AutotraceEntry subtractionEntry = new AutotraceEntry();
                        subtractionEntry.name = oldEntry.name;
                        subtractionEntry.value = subtraction;

                        autotraceMap.put(key, subtractionEntry);
                    }

                }

            }
        } catch (SQLException e) {
            throw e;
        } finally {
            Closeables.close(preparedStatement);
            Closeables.close(resultSet);
        }

        return autotraceMap;
    }

    /**
     * Execute a user-defined query
     * 
     * @param script
     *            query statement as Script object
     * @throws SQLException
     *             in case of SQL error
     */
    private void executeUserQuery(Script script) throws SQLException {

        BindableQuery query = null;
        ResultSet resultSet = null;
        try {

            //user statement
            SQLProcess sqlProcess = script.iterator().next();
            // Only the first SQL text of the first request of the first process runs; any further
            // statements in the script are ignored. An empty script makes next() throw
            // NoSuchElementException, which is not collected as an SQL error.
            SQLRequest sqlReq = sqlProcess.iterator().next();
            String sql = sqlReq.getSQLs().get(0);

            // Runs through sqlDeps' connection, while both snapshots read V$mystat through conn.
            // The deltas describe this statement only if both are the same database session.
            Statement.Builder builder = sqlDeps.stmts.query().append(sql);
            for (SQLBind bind : sqlReq.getBinds()) {
                builder.parameter(bind.getName(), bind.getDataType(), bind.getAccess());
            }

            Statement stmt = builder.build();
            query = sqlDeps.jdbc.query(sqlDeps.conn, stmt);
            // Values are bound after the parameters were declared on the builder, and both come
            // from the same bind list.
            query.bind(new DataValueBindConverter(sqlReq.getBinds()).convertToMap());
            // Every row is fetched, so the statistics include the fetch work.
            resultSet = query.executeQuery();
            while (resultSet.next()) {
            }

        } catch (SQLException e) {
            throw e;
        } finally {
            Closeables.close(resultSet);
            Closeables.close(query);
        }

    }

    /**
     * Execute a user-defined query
     * 
     * @param userStatement
     *            query statement as String
     * @throws SQLException
     *             in case of SQL error
     */
    private void executeUserQuery(String userStatement) throws SQLException {
        // Plain-text path: the body runs as one statement with no binds.
        Statement userStmt = null;
        BindableQuery query = null;
        ResultSet userRs = null;

        try {
            // run the user statement
            Statement.Builder builder = stmts.query().append(userStatement);
            userStmt = builder.build();
            query = jdbc.query(conn, userStmt);
            userRs = query.executeQuery();
            // fetch every row, so the statistics include the fetch work
            while (userRs.next()) {
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            Closeables.close(userRs);
            Closeables.close(query);
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        String bodyStatement = null;

        Script script = null;
        // Matched by prefix, so a type such as "application/json; charset=UTF-8" is accepted; no
        // content type is one neither accepted type matches.
        String contentType = req.getContentType() == null ? "" : req.getContentType();
        if (contentType.startsWith(POST_REQUEST_CONTENT_TYPE_JSON)) {

            InputRecognizer inputRecognizer = new JSONRecognizer(req.getReader(), sqlDeps, req);

            script = inputRecognizer.getScript();
        } else if (contentType.startsWith(POST_REQUEST_CONTENT_TYPE_SQL)) {

            bodyStatement = Streams.asString(req.getInputStream());

        } else {
            throw new UnsupportedMediaTypeException(
                Reason.reason(REQUEST, SQLServlet.ERROR_CONTENT_TYPE_NOT_ACCEPTED));
        }

        // Run the statement and collect its statistics
        Map<BigDecimal, AutotraceEntry> autotraceMap = new HashMap<BigDecimal, AutotraceEntry>();
        List<SQLException> exceptions = new ArrayList<SQLException>();

        try {

            prepareSession();

            // Taken after prepareSession, so the ALTER SESSION work belongs to the baseline and
            // not to the reported deltas.
            autotraceMap = getInitialAutotraceMap();

            if (script != null) {
                executeUserQuery(script);
            } else {
                executeUserQuery(bodyStatement);
            }

            // Reached only if the user statement succeeds. Otherwise the map, which may still hold
            // the initial snapshot's absolute values, is emptied below.
            autotraceMap = getAutotraceSubtraction(autotraceMap);

        } catch (SQLException e) {
            // SQL errors are reported inside the JSON body instead of as an HTTP error status, and
            // the response is still written, with no statistics.
            exceptions.add(e);
            autotraceMap.clear();
        } finally {
            try {
                // Runs even when setup, a snapshot or the user statement failed, so the session
                // leaves at statistics_level TYPICAL. Its own error is listed after the earlier
                // one.
                restoreSession();
            } catch (SQLException e) {
                exceptions.add(e);
            }
        }

        try {

            resp.setContentType(ContentTypes.JSON.toString());
            writeJSONResponse(exceptions, resp, autotraceMap);
            resp.flushBuffer();
        } catch (IOException e) {
            throw new InternalServerException(e);
        }
    }


    /**
     * Writes a JSON response containing the errors and the autotrace statistics
     * 
     * @param exceptions
     *            the errors raised while tracing
     * @param resp
     *            the response
     * @param autotraceMap
     *            the autotrace statistics
     * @throws IOException
     */
    private void writeJSONResponse(List<SQLException> exceptions, HttpServletResponse resp,
        Map<BigDecimal, AutotraceEntry> autotraceMap) throws IOException {

        JSONWriter jw = json.jsonWriter(resp.getWriter());

        // Write begin Doc
        jw.startObject();

        // The errors property comes before items in the document.
        writeJSONExceptions(exceptions, jw);
        writeJSONCandidates(autotraceMap, jw);

        // Write end Doc
        jw.endObject();
    }

    private void writeJSONExceptions(List<SQLException> exceptions, JSONWriter jw) throws IOException {

        // With no errors, the "errors" property is left out entirely rather than written as an
        // empty array.
        if (exceptions != null && !exceptions.isEmpty()) {
            // Start errors
            jw.propertyName(ERR_ITEMS_KEY);
            // Start Array of errors
            jw.startArray();

            for (SQLException exception : exceptions) {
                // Start error
                jw.startObject();

                // The error code is written as a string.
                jw.property(ERR_CODE_ITEMS_KEY, "" + exception.getErrorCode());
                jw.property(ERR_DETAIL_ITEMS_KEY, exception.getMessage());

                // End error
                jw.endObject();

            }

            // End Array of errors
            jw.endArray();
        }

    }


    /**
     * Writes JSON representation of the autotrace statistics
     * 
     * @param entries
     *            autotrace statistics
     * @param jw
     *            JSONWriter to write the content to
     */
    private void writeJSONCandidates(Map<BigDecimal, AutotraceEntry> entries, JSONWriter jw) {

        // Start Array
        jw.propertyName(RESP_ITEMS_KEY);
        // The "items" array is always written, and is empty when no statistics remain.
        jw.startArray();

        if (entries != null) {

            // HashMap values come out in no defined order, so the query's ordering by name is not
            // kept in the response.
            Collection<AutotraceEntry> coll = entries.values();

            if (coll != null && coll.size() > 0) {

                for (AutotraceEntry entry : coll) {

                    // skip statistics with a zero value
                    if (entry != null && entry.value.compareTo(BigDecimal.ZERO) != 0) {
                        // Start Statistic Object
                        jw.startObject();
                        jw.property(AT_NAME_KEY, entry.name);
                        // Written as a string so all the BigDecimal digits are kept.
                        jw.property(AT_VALUE_KEY, entry.value.toString());
                        // Close Statistic Object
                        jw.endObject();
                    }

                }

            }
        }

        // Close Array
        jw.endArray();
    }

    /**
     * Prepare the connection for autotrace to be supported for queries executed in the Connection.
     * 
     * @throws SQLException
     *             in case of SQL error
     */
    private void prepareSession() throws SQLException {

        // Execute the statement that sets the session to collect all statistics during execution.

        PreparedStatement preparedStatement = null;

        try {
            // prepareCall runs the anonymous PL/SQL block. With statistics_level ALL, the database
            // also collects timed operating system and plan execution statistics for the
            // statements that follow.
            preparedStatement = conn.prepareCall(AUTOTRACE_SESSION_SETUP);
            preparedStatement.execute();
        } catch (SQLException e) {
            // Can not set session to autotrace
            LOG.warning("[SDW] ERROR PREPARING THE JDBC SESSION FOR AUTOTRACE");

            // Rethrown so doPost records the error and skips the snapshots and the user statement.
            throw e;

        } finally {
            Closeables.close(preparedStatement);

        }

    }

    /**
     * Restore the connection original behavior after autotrace support.
     * 
     * @throws SQLException
     *             in case of SQL error
     */
    private void restoreSession() throws SQLException {

        PreparedStatement preparedStatement = null;

        try {
            // Roll back the user statement before restoring the statistics level
            conn.rollback();
            preparedStatement = conn.prepareCall(AUTOTRACE_SESSION_RESTORE);
            preparedStatement.execute();

        } catch (SQLException e) {
            // Can not restore the session
            LOG.severe("[SDW] ERROR RESTORING THE JDBC SESSION AFTER AUTOTRACE");

            throw e;

        } finally {
            Closeables.close(preparedStatement);
        }

    }

    class AutotraceEntry {
        String name = "";

        /**
         * Defaults to an empty name and zero; a zero value is skipped when writing the response.
         */
        BigDecimal value = BigDecimal.ZERO;
    }

    private static final String POST_REQUEST_CONTENT_TYPE_JSON = "application/json";
    private static final String POST_REQUEST_CONTENT_TYPE_SQL = "application/sql";

    private static final String REQUEST = "request";

}
