/*
 * Provisions a pluggable database, either created new or cloned from an existing one. It renders
 * request parameters into a SQL script from a template and runs that script on the broker's
 * connection. provision picks the create or clone path from the plan id prefix, converts the raw
 * parameters to a typed request, then validates and normalizes it. It copies the request fields
 * into a token map for the template, judges success from the script output and answers with a 201
 * JSON body. Invalid input surfaces as BadRequestException. The tokens(String) overload builds
 * service and plan ids from a pool identifier, using the same prefixes that provision matches
 * against.
 */
package oracle.dbtools.dbapi.openservicebroker;

import static oracle.dbtools.common.util.NullOrEmpty.nullOrEmpty;
import static oracle.dbtools.dbapi.openservicebroker.OSBConstants.PARAMETERS;
import static oracle.dbtools.http.errors.Reason.reason;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.tash.TashTemplate;
import oracle.dbtools.common.util.SQLScripts;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.InternalServerException;

public class CDBServiceHandler implements OpenServiceBrokerHandler {

	/**
	 * Both template resources are resolved once here and kept for every request; provision opens a
	 * fresh stream from one of them on each call.
	 */
	CDBServiceHandler(final AbstractOpenServiceBroker osbServlet) {
		this.osbServlet = osbServlet;
		cloneDatabaseSQLTash = osbServlet.classLoaderResources().get(CLONE_DATABASE_SQL_TASH);
		createDatabaseSQLTash = osbServlet.classLoaderResources().get(CREATE_DATABASE_SQL_TASH);
	}

	/**
	 * Any plan id that does not start with the create prefix takes the clone path, including ids
	 * that match neither prefix.
	 */
	@Override
	public void provision(final ProvisioningRequest provisioningRequest, final HttpServletResponse resp) {

		final Map<String, Object> tokens = new HashMap<String, Object>();
		Resource resourceTash = null;
		try {
			if (provisioningRequest.plan_id.startsWith(CREATE_DATABASE_PLAN_PREFIX)) {
				// convertValue throws IllegalArgumentException when the parameters cannot be
				// mapped to the request type; the catch below turns that into a bad-request reason
				// naming "parameters".
				final CreateDatabaseRequest parameters = osbServlet.mapper().convertValue(provisioningRequest.parameters, CreateDatabaseRequest.class);
				// Validation must run before tokens are built because it normalizes fields in
				// place: missing max sizes become UNLIMITED, and on the create path a missing URL
				// mapping type becomes BASE_PATH.
				validate(parameters);
				tokens(tokens, parameters);
				resourceTash = createDatabaseSQLTash;
			} else {
				final CloneDatabaseRequest parameters = osbServlet.mapper().convertValue(provisioningRequest.parameters, CloneDatabaseRequest.class);
				validate(parameters);
				tokens(tokens, parameters);
				resourceTash = cloneDatabaseSQLTash;
			}
		} catch (final IllegalArgumentException ex) {
			throw new BadRequestException(reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidFormatException", "Invalid request parameters", "parameters")));
		}

		// The template stream is closed by try-with-resources; an IOException from reading the
		// template or running the script is logged as severe and becomes an internal server error.
		try(InputStream resource = resourceTash.inputStream()) {
			final String templateText = osbServlet.streams().asString(resource);
			final TashTemplate template = osbServlet.template(templateText, null);
			final String script = template.render(tokens);
			// Only the PDB name is logged, not the rendered script, which carries the password
			// tokens.
			osbServlet.log().fine("OpenServiceBrokerServlet provision database PL/SQL script generated for " + tokens.get(TOKEN_KEY_PDB_NAME));

			final String result = runScript(script);

			// on success the script output ends with the new PDB name
			if ((result == null || !result.trim().endsWith(tokens.get(TOKEN_KEY_PDB_NAME).toString().toUpperCase()))) {
				String errorReport = "";
				osbServlet.log().fine("OpenServiceBrokerServlet did not provision a new database. PL/SQL procedure did not successfully complete.");
				// With output present, the errorReport text of that output is logged and carried
				// in the error message; with null output the report stays empty.
				if (result != null) {
					errorReport = osbServlet.errorReport(result);
					osbServlet.log().fine("OpenServiceBrokerServlet result: " + errorReport);
				}
				throw new BadRequestException(reason("request", new TranslatableMessage(DBAPIMessages.class, "ERROR_PROCESSING_REQUEST", "Invalid request parameters", errorReport)));
			}
			// On success the body is {"state":"succeeded","description":"Provisioned database
			// <pdb_name>"} with status 201, and the generator is closed when the block ends.
			try(JsonGenerator json = osbServlet.createGenerator(resp.getWriter())) {
				resp.setStatus(HttpServletResponse.SC_CREATED);
				resp.setContentType(ContentTypes.JSON.mediaType());
				json.writeStartObject();
				json.writeStringField("state", "succeeded");
				json.writeStringField("description", "Provisioned database " + tokens.get(TOKEN_KEY_PDB_NAME));
				json.writeEndObject();

			} catch (final IOException e) {
				throw new InternalServerException(e);
			}

		} catch (final IOException e) {
			osbServlet.log().severe(e);
			throw new InternalServerException(e);
		}
	}

	@Override
	public String staticCatalogPath() {
		return STATIC_CATALOG;
	}

	/**
	 * Each id is a fixed prefix plus the encoded pool identifier, so a create plan id built here
	 * is the one provision later recognises by its prefix.
	 */
	@Override
	public Map<String, String> tokens(final String encodedPoolIdentifier) {
		final Map<String, String> tokens = new HashMap<>();
		tokens.put(TOKEN_KEY_SERVICE_ID, SERVICE_ID_PREFIX + encodedPoolIdentifier);
		tokens.put(TOKEN_KEY_CLONE_DATABSE_PLAN, CLONE_DATABASE_PLAN_PREFIX + encodedPoolIdentifier);
		tokens.put(TOKEN_KEY_CREATE_DATABSE_PLAN, CREATE_DATABASE_PLAN_PREFIX + encodedPoolIdentifier);
		return tokens;
	}

	/**
	 * Returns true when the query yields at least one row. dbms_assert.simple_sql_name checks the
	 * name before it is upper-cased, so plain names match case-insensitively. A name that fails
	 * the check raises SQLException, which the validators turn into an invalid-parameter error.
	 */
	protected boolean doesDatabaseExist(final String pdbName) throws SQLException {
		try (final PreparedStatement ps = osbServlet.connection().prepareStatement(VERIFY_PDB_STMT)) {
			ps.setString(1, pdbName);
			return ps.executeQuery().next();
		}
	}

	/**
	 * Delegates to SQLScripts.execute on the broker connection; the returned text is what
	 * provision checks for a trailing PDB name.
	 */
	protected String runScript(final String script) throws IOException {
		return SQLScripts.execute(osbServlet.connection(), script);
	}

	/**
	 * Values are copied as they stand, so keystore password and file name convert may be null,
	 * while both max sizes were already defaulted to UNLIMITED by validate.
	 */
	private void tokens(final Map<String, Object> tokens, final CloneDatabaseRequest parameters) {
		tokens.put(TOKEN_KEY_PDB_NAME, parameters.pdbName);
		tokens.put(TOKEN_KEY_SOURCE_PDB, parameters.srcPdbName);
		tokens.put(TOKEN_KEY_KEYSTORE_PASSWORD, parameters.keystorePassword);
		tokens.put(TOKEN_KEY_FILE_NAME_CONVERT, parameters.fileNameConvert);
		tokens.put(TOKEN_KEY_MAX_SIZE, parameters.maxSize);
		tokens.put(TOKEN_KEY_MAX_SHARED_TEMP_SIZE, parameters.maxSharedTempSize);
		tokens.put(TOKEN_KEY_TEMP_FILE_REUSE, parameters.reuseTempFile);
	}

	/**
	 * Roles are joined with commas into one token, e.g. ["DBA","CONNECT"] gives "DBA,CONNECT";
	 * with an empty list no roles token is put, so the template sees the key as absent.
	 */
	private void tokens(final Map<String, Object> tokens, final CreateDatabaseRequest parameters) {
		tokens.put(TOKEN_KEY_PDB_NAME, parameters.pdbName);
		tokens.put(TOKEN_KEY_ADMIN_NAME, parameters.adminName);
		tokens.put(TOKEN_KEY_ADMIN_PASSWORD, parameters.adminPassword);
		if (!parameters.roles.isEmpty()) {
			final StringBuilder roles = new StringBuilder();
			for (final String role : parameters.roles) {
				if (roles.length() > 0) {
					roles.append(",");
				}
				roles.append(role);
			}
			tokens.put(TOKEN_KEY_ROLES, roles.toString());
		}
		tokens.put(TOKEN_KEY_FILE_NAME_CONVERT, parameters.fileNameConvert);
		tokens.put(TOKEN_KEY_MAX_SIZE, parameters.maxSize);
		tokens.put(TOKEN_KEY_MAX_SHARED_TEMP_SIZE, parameters.maxSharedTempSize);
		tokens.put(TOKEN_KEY_TEMP_FILE_REUSE, parameters.reuseTempFile);

		tokens.put(TOKEN_KEY_URL_MAPPING_TYPE, parameters.urlMappingType);
		tokens.put(TOKEN_KEY_URL_MAPPING_PATTERN, parameters.urlMappingPattern);
		// auto_rest_auth is stored as the string "true" or "false", while the other values keep
		// the types they have on the request.
		tokens.put(TOKEN_KEY_AUTO_REST_AUTH, Boolean.toString(parameters.autoRESTAuth));
	}

	/**
	 * Checks run in order: the new name must be present, well formed and not yet existing. The
	 * source name must then be present, pass the character check, not be the seed PDB, and exist.
	 * The database lookups for the source run only after the cheaper checks pass.
	 */
	private void validate(final CloneDatabaseRequest parameters) {

		if (parameters == null) {
			throw new BadRequestException(reason("request", new TranslatableMessage(DBAPIMessages.class, "MISSING_REQUIRED_PARAMETER", "Invalid request parameters", PARAMETERS)));
		}
		validatePDBName(parameters.pdbName);
		if (nullOrEmpty(parameters.srcPdbName)) {
			throw new BadRequestException(reason("request", new TranslatableMessage(DBAPIMessages.class, "MISSING_REQUIRED_PARAMETER", "Invalid request parameters", PARAMETERS_SOURCE_PDB)));
		}
		if (osbServlet.containsIllegalChars(parameters.srcPdbName.toCharArray())) {
			throw new BadRequestException(reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", PARAMETERS_SOURCE_PDB)));
		}
		// The upper-cased comparison rejects the seed PDB in any letter case, e.g. "pdb$seed".
		if (parameters.srcPdbName.toUpperCase().equals("PDB$SEED")) {
			throw new BadRequestException(reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", PARAMETERS_SOURCE_PDB)));
		}
		// The keystore password is optional and is checked only when supplied.
		if (parameters.keystorePassword != null && osbServlet.containsIllegalChars(parameters.keystorePassword.toCharArray())) {
			throw new BadRequestException(reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", PARAMETERS_KEYSTORE_PASSWORD)));
		}
		// A failed lookup is logged at finer level and reported the same way as a source PDB that
		// does not exist.
		try {
			if (!doesDatabaseExist(parameters.srcPdbName)) {
				throw new BadRequestException(reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", PARAMETERS_SOURCE_PDB)));
			}
		} catch (final SQLException e) {
			osbServlet.log().finer(e);
			throw new BadRequestException(reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", PARAMETERS_SOURCE_PDB)));
		}
		// The normalized value is written back so the token map later holds UNLIMITED instead of
		// null.
		parameters.maxSize = validateSizeClause(parameters.maxSize, PARAMETERS_MAX_SIZE);
		parameters.maxSharedTempSize = validateSizeClause(parameters.maxSharedTempSize, PARAMETERS_MAX_SHARED_TEMP_SIZE);
		validateFileNameConvert(parameters.fileNameConvert);
	}

	/**
	 * Admin name and password are required and must pass the character check; roles, URL mapping
	 * pattern, sizes and file name convert are checked only when present.
	 */
	private void validate(final CreateDatabaseRequest parameters) {
		if (parameters == null) {
			throw new BadRequestException(reason("request", new TranslatableMessage(DBAPIMessages.class, "MISSING_REQUIRED_PARAMETER", "Invalid request parameters", PARAMETERS)));
		}
		validatePDBName(parameters.pdbName);
		if (nullOrEmpty(parameters.adminName)) {
			throw new BadRequestException(reason("request", new TranslatableMessage(DBAPIMessages.class, "MISSING_REQUIRED_PARAMETER", "Invalid request parameters", PARAMETERS_ADMIN_NAME)));
		}
		if (osbServlet.containsIllegalChars(parameters.adminName.toCharArray())) {
			throw new BadRequestException(reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", PARAMETERS_ADMIN_NAME)));
		}
		if (nullOrEmpty(parameters.adminPassword)) {
			throw new BadRequestException(reason("request", new TranslatableMessage(DBAPIMessages.class, "MISSING_REQUIRED_PARAMETER", "Invalid request parameters", PARAMETERS_ADMIN_PASSWORD)));
		}
		if (osbServlet.containsIllegalChars(parameters.adminPassword.toCharArray())) {
			throw new BadRequestException(reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", PARAMETERS_ADMIN_PASSWORD)));
		}
		// A missing mapping type defaults to BASE_PATH; otherwise String.matches needs the whole
		// value to be exactly BASE_PATH or BASE_URL, case-sensitive, so "base_path" is rejected.
		if (parameters.urlMappingType == null) {
			parameters.urlMappingType = "BASE_PATH";
		} else if (!parameters.urlMappingType.matches("BASE_PATH|BASE_URL")) {
			throw new BadRequestException(reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", PARAMETERS_URL_MAPPING_TYPE)));
		}
		// Every role is checked; one bad entry rejects the whole request, naming parameters.roles.
		if (!parameters.roles.isEmpty()) {
			for (final String grant : parameters.roles) {
				if (osbServlet.containsIllegalChars(grant.toCharArray())) {
					throw new BadRequestException(reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", PARAMETERS_ROLES)));
				}
			}
		}
		if (parameters.urlMappingPattern != null && osbServlet.containsIllegalChars(parameters.urlMappingPattern.toCharArray())) {
			throw new BadRequestException(reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", PARAMETERS_URL_MAPPING_PATTERN)));
		}
		parameters.maxSize = validateSizeClause(parameters.maxSize, PARAMETERS_MAX_SIZE);
		parameters.maxSharedTempSize = validateSizeClause(parameters.maxSharedTempSize, PARAMETERS_MAX_SHARED_TEMP_SIZE);
		validateFileNameConvert(parameters.fileNameConvert);
	}

	/**
	 * Null means the parameter was omitted and is accepted. Otherwise the whole string must be
	 * NONE or a parenthesised list of quoted pairs, e.g. ('/a/','/b/') or
	 * ('/a/','/b/','/c/','/d/'). Quoted parts may not be empty or contain a quote, newline or
	 * dollar sign, and an odd count of quoted strings fails.
	 */
	private void validateFileNameConvert(final String fileNameConvert) {
		if (fileNameConvert != null && !FILE_NAME_CONVERT_PATTERN.matcher(fileNameConvert).find()) {
			throw new BadRequestException(reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", PARAMETERS_FILE_NAME_CONVERT)));
		}
	}

	/**
	 * An existing PDB yields InvalidParameterAlreadyExists with the name attached, while a lookup
	 * error is reported as a plain invalid parameter.
	 */
	private void validatePDBName(final String pdbName) {
		if (nullOrEmpty(pdbName)) {
			throw new BadRequestException(reason("request", new TranslatableMessage(DBAPIMessages.class, "MISSING_REQUIRED_PARAMETER", "Invalid request parameters", PARAMETERS_PDB_NAME)));
		}
		if (osbServlet.containsIllegalChars(pdbName.toCharArray())) {
			throw new BadRequestException(reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", PARAMETERS_PDB_NAME)));
		}
		try {
			if (doesDatabaseExist(pdbName)) {
				throw new BadRequestException(reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameterAlreadyExists", "Invalid request parameters", PARAMETERS_PDB_NAME, pdbName)));
			}
		} catch (final SQLException e) {
			osbServlet.log().finer(e);
			throw new BadRequestException(reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", PARAMETERS_PDB_NAME)));
		}
	}

	/**
	 * Null becomes UNLIMITED. Otherwise the value must be exactly UNLIMITED or digits with an
	 * optional K, M, G or T suffix and is returned unchanged: "500M" and "2048" pass, while
	 * "1.5G", "10 G" and "500m" fail.
	 */
	private String validateSizeClause(final String clause, final String parameterName) {
		if (clause != null) {
			if (!SIZE_CLAUSE_PATTERN.matcher(clause).find()) {
				throw new BadRequestException(reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", parameterName)));
			}
		} else {
			return "UNLIMITED";
		}
		return clause;
	}

	/**
	 * Templates for the clone and create scripts, read afresh on each provisioning request.
	 */
	private final Resource cloneDatabaseSQLTash;
	private final Resource createDatabaseSQLTash;

	/**
	 * Supplies the mapper, templates, logging, database connection and character check that all
	 * the handler's methods share.
	 */
	private final AbstractOpenServiceBroker osbServlet;

	/**
	 * provision tests only the create prefix; the clone prefix is used only when building ids in
	 * tokens(String).
	 */
	private static final String CLONE_DATABASE_PLAN_PREFIX = "c03a85a4-dc35-46b0-89f1-";
	private static final String CLONE_DATABASE_SQL_TASH = "oracle/dbtools/dbapi/openservicebroker/clone_database_sql.tash";

	private static final String CREATE_DATABASE_PLAN_PREFIX = "c03a85a4-dc35-46b0-bb7d-";
	private static final String CREATE_DATABASE_SQL_TASH = "oracle/dbtools/dbapi/openservicebroker/create_database_sql.tash";

	/**
	 * Dotted field paths that appear in error reasons to name the offending request field.
	 */
	private static final String PARAMETERS_ADMIN_NAME = "parameters.admin_name";
	private static final String PARAMETERS_ADMIN_PASSWORD = "parameters.admin_password";
	private static final String PARAMETERS_FILE_NAME_CONVERT = "parameters.file_name_convert";
	private static final String PARAMETERS_KEYSTORE_PASSWORD = "parameters.keystore_password";
	private static final String PARAMETERS_MAX_SHARED_TEMP_SIZE = "parameters.max_shared_temp_size";
	private static final String PARAMETERS_MAX_SIZE = "parameters.max_size";
	private static final String PARAMETERS_PDB_NAME = "parameters.pdb_name";
	private static final String PARAMETERS_ROLES = "parameters.roles";
	private static final String PARAMETERS_SOURCE_PDB = "parameters.src_pdb_name";
	private static final String PARAMETERS_URL_MAPPING_TYPE = "parameters.url_mapping_type";
	private static final String PARAMETERS_URL_MAPPING_PATTERN = "parameters.url_mapping_pattern";

	private static final String SERVICE_ID_PREFIX = "c03a85a4-dc35-455f-80e0-";

	private static final String STATIC_CATALOG = "oracle/dbtools/dbapi/openservicebroker/static_cdb_catalog.tash";

	/**
	 * Keys under which values are handed to the templates; provision and tokens(String) both fill
	 * maps keyed by these names.
	 */
	private static final String TOKEN_KEY_ADMIN_NAME = "admin_name";
	private static final String TOKEN_KEY_ADMIN_PASSWORD = "admin_password";
	private static final String TOKEN_KEY_AUTO_REST_AUTH = "auto_rest_auth";
	private static final String TOKEN_KEY_CLONE_DATABSE_PLAN = "clone_database_plan_id";
	private static final String TOKEN_KEY_CREATE_DATABSE_PLAN = "create_database_plan_id";
	private static final String TOKEN_KEY_FILE_NAME_CONVERT = "file_name_convert";
	private static final String TOKEN_KEY_KEYSTORE_PASSWORD = "keystore_password";
	private static final String TOKEN_KEY_MAX_SHARED_TEMP_SIZE = "max_shared_temp_size";
	private static final String TOKEN_KEY_MAX_SIZE = "max_size";
	private static final String TOKEN_KEY_PDB_NAME = "pdb_name";
	private static final String TOKEN_KEY_ROLES = "roles";
	private static final String TOKEN_KEY_SERVICE_ID = "service_id";
	private static final String TOKEN_KEY_SOURCE_PDB = "src_pdb_name";
	private static final String TOKEN_KEY_TEMP_FILE_REUSE = "temp_file_reuse";
	private static final String TOKEN_KEY_URL_MAPPING_PATTERN = "url_mapping_pattern";
	private static final String TOKEN_KEY_URL_MAPPING_TYPE = "url_mapping_type";

	/**
	 * Bound by position with the PDB name; the upper() call makes the match against dba_pdbs
	 * independent of the letter case supplied.
	 */
	private static final String VERIFY_PDB_STMT = "select 1 from dba_pdbs where pdb_name = upper(dbms_assert.simple_sql_name(:pdb_name))";

	/**
	 * Anchored at both ends, so find() behaves as a whole-string match.
	 */
	private static final Pattern SIZE_CLAUSE_PATTERN = Pattern.compile("^(UNLIMITED|(\\d+[KMGT]?))$");

	/**
	 * The NONE branch must match exactly; mixing NONE with pairs is rejected.
	 */
	private static final Pattern FILE_NAME_CONVERT_PATTERN = Pattern.compile("^(?:(?:NONE)|(?:^\\((?:\\s*'[^'\\n\\$]+?'\\s*,\\s*'[^'\\n\\$]+?'\\s*)(?:,(?:\\s*'[^'\\n\\$]+?'\\s*,\\s*'[^'\\n\\$]+?'\\s*))*\\)))$");
}
