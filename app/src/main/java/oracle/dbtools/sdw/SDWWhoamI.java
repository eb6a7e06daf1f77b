package oracle.dbtools.sdw;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.servlet.HttpServletRequestPrincipal;
import oracle.dbtools.json.JSONBuilder;
import oracle.dbtools.json.JSONFormatter;
import oracle.dbtools.json.JSONOptions;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Servlet used to ask for Who Am I? (by the Client's) http://<host>:<port>/<context>/_sdw/_services/whoami/ (GET)
 */
@Dispatches(@PathTemplate(value = "/_sdw/_services/whoami/", requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules"))
@EnabledBy("feature.sdw")
@Provides
@Priority(5)
public class SDWWhoamI extends HttpServlet {

	/**
	 * HttpServlet is Serializable. A fixed id keeps the serialized form stable across recompiles.
	 */
	private static final long serialVersionUID = 324325728483841L;
	
	/** The User executing the request **/
	private static final String USER = "username";
	/** The explicit Schema for this PATTERN **/
	private static final String SCHEMA = "schema";
	/** URL for this Schema **/
	private static final String PATTERN = "url-mapping";
	/** Version of ORDS on the Server (ORDS Jar) **/
	private static final String ORDS_VERSION = "ords-version";
	/** Version of ORDS Schema Objects (ORDS.INSTALLED_VERSION) **/
	private static final String ORDS_SCHEMA_VERSION = "ords-schema-version";
	/** Database Major Version **/
	private static final String DB_MAJOR_VERSION = "db-major-version";
	/** Database Minor Version **/
	private static final String DB_MINOR_VERSION = "db-minor-version";
	/** Database is CDB Version **/
	private static final String DB_IS_CDB = "db-is-cdb";
	/** Is the user SQL Administrator role **/
	private static final String USER_ADMIN = "user-admin";
	/** Available Cloud Service (SYS_CONTEXT) **/
	private static final String CLOUD_SERVICE = "cloud-service";
	/** Available ords-context-name **/
	private static final String CONTEXT_NAME = "ords-context-name";
	
	/** Connection passed in by the DI **/
	private final Connection conn;
	/** Log used to write warnings **/
	private final Log log;

	//Use the Constructor method to get an instance of the Connection
	@Inject
	SDWWhoamI(Connection conn, Log log) {
		// The servlet keeps this one connection and never closes it. It closes only the statements
		// and result sets it opens itself.
		this.conn = conn;
		this.log = log;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		PreparedStatement currentSchemaStmt = null;
		ResultSet currentSchemaRS = null;
		String currentUser = "";
		String currentSchema = "";
		String schemaPattern = "";
		String ordsVersion = Version.INSTANCE.getVersion();
		String ordsSchemaVersion = "";
		String cloudService = "";

		//	Initialize the Response from the User's HttpServletRequest
		if((req != null) && (req.getUserPrincipal() != null)) 
			currentUser = req.getUserPrincipal().getName();
		
		//	Determine if the User is admin (SQL Administrator)
		Boolean isAdmin = isUserAdmin(req);

		try {
			//	We'll get the current Schema (PARSING USER) and ORDS URL Mapping (PATTERN)
			currentSchemaStmt = conn.prepareStatement("select PARSING_SCHEMA, PATTERN from USER_ORDS_SCHEMAS");
			currentSchemaRS = currentSchemaStmt.executeQuery();

			// Only the first row is read. With no row, schema and url-mapping stay empty strings.
			if (currentSchemaRS.next()) {
				// JDBC getString returns null for SQL NULL, so these two can end up null rather
				// than empty.
				currentSchema = currentSchemaRS.getString("PARSING_SCHEMA");
				schemaPattern = currentSchemaRS.getString("PATTERN");
			}
		} catch (SQLException e) {
			throw new InternalServerException(e);
		} finally {
			// This runs whether or not the query failed, so the statement is released before the
			// wrapped exception leaves.
			Closeables.close(currentSchemaStmt, currentSchemaRS);
		}

		//	Get the Database Major Version. Database Major 12+ and the SYS_CONTEXT Container is CDB$ROOT, then we can know if it's a CDB instance 
		//	Minor Version is always in the connection metadata...
		Boolean isCdb;
		int DBMajorVersion;
		int DBMinorVersion;
		try{
			Pair<Boolean, Integer> result = getDatabaseInformation(conn);
			isCdb = result.first();
			DBMajorVersion = result.second();
			// The major version comes from getDatabaseInformation. The minor version comes
			// straight from the connection metadata.
			DBMinorVersion = conn.getMetaData().getDatabaseMinorVersion();
		} catch(SQLException e) {
			throw new InternalServerException(e);
		}
	
		//	Only on Oracle Cloud does SYS_CONTEXT('USERENV','CLOUD_SERVICE') work. Otherwise, fails and subsequently we will return a ''
		try
		{
			// Any SQLException here is treated as a non-cloud database. The response still goes
			// out, with an empty cloud-service.
			cloudService = getProperty(conn, "SELECT SYS_CONTEXT('USERENV','CLOUD_SERVICE') FROM DUAL");
		} catch (SQLException e) {
			//	Not a cloud database; cloudService stays empty
		}

		try{
			// ORDS is tried first, then ORDS_ADMIN. The request fails only when both lookups
			// throw.
			ordsSchemaVersion = getProperty(conn, "SELECT ORDS.INSTALLED_VERSION FROM DUAL");
		} catch (SQLException e) {
			//	Has the user a previous version of the ORDS Schema (ORDS_ADMIN. Package)?
			try{
				ordsSchemaVersion = getProperty(conn, "SELECT ORDS_ADMIN.INSTALLED_VERSION FROM DUAL"); 
			} catch (SQLException e1){
				throw new InternalServerException(e1);
			}
		}
		
		//	The Context PATH for this ORDS Instance. Returned in the req.context
		String contextName = req.getServletContext().getContextPath();
		
		//	Build the JSON
		String payload = generateJSONResponse(currentUser, currentSchema, schemaPattern, ordsVersion, ordsSchemaVersion, DBMajorVersion, DBMinorVersion, isCdb, isAdmin, cloudService, contextName);

		//	Set the response body, after sucessful invocation 
		try {
			// This is set before getWriter so that any charset in the content type applies to the
			// writer.
			resp.setContentType(ContentTypes.JSON.toString());
			resp.getWriter().print(payload);
			// This commits the response. A write failure surfaces as an internal server error, not
			// as an IOException.
			resp.flushBuffer();
		} catch (IOException e) {
			throw new InternalServerException(e);
		}
	}

	/**
	 * Verifies for a given Resquest Object that a User is "safe" be considered SQL Administrator
	 * @param req - Request Object
	 * @return Boolean (True if is an Instance of RoleBasedPrincipal and this one knows is SQL Administrator)
	 */
	private Boolean isUserAdmin(HttpServletRequest req) {
		RoleBasedPrincipal pr = null;
		Boolean isAdmin = false;

		try{
			// A principal that is not a RoleBasedPrincipal is logged and counted as non-admin, so
			// the request does not fail.
			pr = HttpServletRequestPrincipal.principal(req);
		} catch(ClassCastException e) {
			log.warning("SDW - Failed to determine if the user is admin. Principal is not and instance of RoleBasedPrincipal");
			log.warning(e);
		}
		
		if (pr != null) 
		{
			isAdmin = pr.isUserInRole("SQL Administrator");
		}
		
		return isAdmin;
	}

	/**
	 * Test if a database is a CDB database.  A CDB database is
	 * identified by checking if the database major version is 
	 * 12 or above and if the SYS_CONTEXT is CDB$ROOT.
	 * Uses PreparedStatement need to close
	 *
	 * If the database is CDB:
	 * SELECT SYS_CONTEXT('USERENV', 'CON_NAME') NAME, SYS_CONTEXT('USERENV', 'CON_ID')
	 * will return CDB$ROOT
	 * 
	 * @param conn - Connection
	 * @return Pair<Boolean, Integer> - true if the DB >= 12 and DB container is CDB$ROOT; and Major Version
	 * @throws SQLException problem accessing the database
	 */
	private Pair<Boolean, Integer> getDatabaseInformation(Connection conn) throws SQLException {
		Boolean result = false;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Integer dbMajorVersion = 0;
		
		//Pre 12 databases do not have this option
		try
		{
			dbMajorVersion = conn.getMetaData().getDatabaseMajorVersion();
		} catch (SQLException  e1) {
			// A metadata failure is wrapped here, so callers get InternalServerException instead
			// of this method's declared SQLException.
			throw new InternalServerException(e1);
		}
		
		// Below 12, no query runs and the pair is (false, actual major version).
		if (dbMajorVersion >= 12) {
			try {
				stmt = conn.prepareStatement(
						"select SYS_CONTEXT('USERENV', 'CON_NAME') NAME, SYS_CONTEXT('USERENV', 'CON_ID') con_id FROM DUAL");
				rs = stmt.executeQuery();
				if (rs.next()) {
					String container = rs.getString(1);
					// Only column 1 is read, and it must match exactly and case-sensitively. A
					// null or any other container name gives false.
					if ("CDB$ROOT".equals(container))
						result = true;
				}
			} catch (SQLException e) {
				throw e;
			} finally {
				Closeables.close(stmt, rs);
			}
		}
		return Pair.pair(result, dbMajorVersion);
	}
	
	/**
	 * Returns a Property given a Query
	 * 
	 * @param conn - Connection
	 * @param query - the Query
	 * @return the first column of the first row, or an empty string if there is none or it is null
	 * @throws SQLException problem accessing the database
	 */
	private String getProperty(Connection conn, String query) throws SQLException {
		String result = "";
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = conn.prepareStatement(query);
			rs = stmt.executeQuery();
			// Only column 1 of the first row counts. No row or SQL NULL leaves the result as "".
			if (rs.next() && rs.getString(1) != null)
					result = rs.getString(1);
		} catch (SQLException e) {
			throw e;
		} finally {
			Closeables.close(stmt, rs);
		}
		return result;
	}
	
	
	/**
	 * Method used to build the JSON from the set of collected parameters
	 * @return JSON response
	 */
	private String generateJSONResponse(String currentUser, String schema, String pattern, String ordsVersion, String ordsSchemaVersion, int majorVersion, int minorVersion, Boolean isCDB, Boolean isAdmin, String cloudService, String contextName) {
		// The JSON keys are the constants declared above. Renaming one changes the field name
		// every client reads.
		JSONBuilder json = JSONBuilder.o(JSONOptions.DEFAULT_JSON_OPTIONS);

		json.p(USER, currentUser );
		json.p(SCHEMA, schema);
		json.p(PATTERN, pattern);
		json.p(ORDS_VERSION, ordsVersion);
		json.p(ORDS_SCHEMA_VERSION, ordsSchemaVersion);
		json.p(DB_MAJOR_VERSION, majorVersion);
		json.p(DB_MINOR_VERSION, minorVersion);
		json.p(DB_IS_CDB, isCDB);
		json.p(USER_ADMIN, isAdmin);
		json.p(CLOUD_SERVICE,cloudService);
		json.p(CONTEXT_NAME,contextName);

		StringWriter text = new StringWriter();
		// The whole payload is rendered into the StringWriter before anything is written to the
		// response.
		JSONBuilder.render(new JSONFormatter(text), json.options(), json.build());
		return text.toString();
	}

}
