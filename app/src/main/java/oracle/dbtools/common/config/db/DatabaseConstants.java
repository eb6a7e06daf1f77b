/*
 * Defines the string keys used to read database, pool and JDBC settings from a Configuration, plus
 * a few fixed values those settings may take, such as connection types, driver types and default
 * user lists. The class holds no state; other classes look values up by these names.
 * ConnectionFactoryType and ConnectionFactory.Builder read the factory moniker, driver name,
 * custom URL, connection type, user name and password keys to choose and build a connection
 * factory.
 */
package oracle.dbtools.common.config.db;

/**
 * Database configuration constants.
 */
public class DatabaseConstants {

	public static final String APPLICATION_NAME = "apex";

	/*
	 * CONNECTION CACHE
	 */
	public static final String CACHETYPE_EXPIRE = "expire";
	public static final String CACHETYPE_LRU = "lru";

	// Connection Type property values
	public static final String CONN_TYPE_BASIC = "basic";
	/**
	 * ConnectionFactoryType.connectionFactoryType compares the connection type setting to this
	 * value. If it matches, no driver name is set, and the custom URL does not start with
	 * "jdbc:oracle:", CUSTOM is chosen; otherwise DEFAULT is chosen.
	 */
	public static final String CONN_TYPE_CUSTOMURL = "customurl";
	public static final String CONN_TYPE_TNS = "tns";

	/*
	 * GENERAL CONNECTION
	 */
	
	public static final String DB_CONNECTION_TYPE = "db.connectionType";
	/**
	 * A trimmed value starting with "jdbc:oracle:" makes connectionFactoryType return DEFAULT
	 * before the driver name is checked.
	 */
	public static final String DB_CUSTOMURL = "db.customURL";
	public static final String DB_HOST = "db.hostname";
	/**
	 * Read through Configuration.getPassword rather than get. ConnectionFactory.Builder.from then
	 * turns it into a char array for WalletCredentials.
	 */
	public static final String DB_PASSWORD = "db.password";
	public static final String DB_PER_THREAD_CACHE = "db.cacheConnectionPerThread";
	public static final String DB_PORT = "db.port";
	public static final String DB_PROXY_PLSQL_GATEWAY = "db.proxyPlSqlGateway";
	public static final String DB_SERVICE_NAME_SUFFIX = "db.serviceNameSuffix";
	public static final String DB_SERVICENAME = "db.servicename";
	public static final String DB_SID = "db.sid";
	public static final String DB_TNSALIASNAME = "db.tnsAliasName";
	public static final String DB_TNSDIRECTORY = "db.tnsDirectory";
	public static final String DB_COMMON_CDB_POOL = "db.commonCDBPool";
	public static final String DB_PROXY_BLACK_LIST = "db.proxyBlackList";
	/**
	 * Comma-separated user names with no spaces between entries.
	 */
	public static final String DB_PROXY_BLACK_LIST_DEFAULTS = "SYS,SYSTEM,SYSOPER";
	/**
	 * Paired with DB_PASSWORD in Builder.from to form the service credentials.
	 * ConnectionFactory.user() later returns this name in upper case.
	 */
	public static final String DB_USERNAME = "db.username";
	public static final String DB_WALLET_ZIP = "db.wallet.zip";
	public static final String DB_WALLET_ZIP_PATH = "db.wallet.zip.path";
	public static final String DB_WALLET_ZIP_SERVICE = "db.wallet.zip.service";

	// DB Type property values
	public static final String DRIVERTYPE_OCI8 = "oci8";
	public static final String DRIVERTYPE_THIN = "thin";

	public static final String DB_INVALID_POOL_TIMEOUT = "db.invalidPoolTimeout";

	/*
	 * JDBC
	 */
	@Deprecated
	public static final String JDBC_ABANDONEDCONNECTIONTIMEOUT = "jdbc.AbandonedConnectionTimeout"; // deprecated
	/**
	 * Matched against each factory type's moniker ("custom", "default", "emulator", "replay")
	 * before any other setting is consulted.
	 */
	public static final String JDBC_CONNECTION_FACTORY = "jdbc.connectionFactory";
	/**
	 * For CUSTOM, names the class loaded as the factory type. FactoryKind then treats it as an
	 * Oracle data source, a generic data source or a driver, according to what it is assignable
	 * to. When CUSTOM configures a pool and this key is absent, the DEFAULT data source class name
	 * is used instead.
	 */
	public static final String JDBC_DRIVER_NAME = "jdbc.driverName";
	public static final String JDBC_DRIVERTYPE = "jdbc.DriverType";
	public static final String JDBC_INACTIVITYTIMEOUT = "jdbc.InactivityTimeout";
	public static final String JDBC_INITIALLIMIT = "jdbc.InitialLimit";
	public static final String JDBC_MAX_ROWS = "jdbc.maxRows";
	public static final String JDBC_MAXCONNECTIONREUSECOUNT = "jdbc.MaxConnectionReuseCount";
	public static final String JDBC_MAXLIMIT = "jdbc.MaxLimit";
	public static final String JDBC_MAXSTATEMENTSLIMIT = "jdbc.MaxStatementsLimit";
	public static final String JDBC_MINLIMIT = "jdbc.MinLimit";
	public static final String JDBC_ONS_CONFIG = "jdbc.ONSConfig";
	public static final String JDBC_ONS_ENABLED = "jdbc.enableONS";
	public static final String JDBC_STATEMENT_TIMEOUT = "jdbc.statementTimeout";
	public static final String JDBC_UCP_ENABLED = "jdbc.ucp.enableJMX";
	
	public static final String DEBUG_TRACK_RESOURCES = "debug.trackResources";

	public static final String DB_ACQUIRE_RETRY_COUNT = "db.acquireRetryCount";
	public static final String DB_ACQUIRE_BACK_OFF_INTERVAL = "db.aquireBackOffInterval"; // misspelled
	public static final String DB_ACQUIRE_MAXIMUM_INTERVAL = "db.acquireMaximumInterval";

	public static final int DEFAULT_MAX_ROWS = 10_000;

	/*
	 * SHARED/ORDS
	 */

	public static final String JDBC_AUTHENTICATION_ENABLED = "jdbc.auth.enabled";
	public static final String JDBC_AUTHENTICATION_BLACK_LIST = "jdbc.auth.blackList";
	/**
	 * Entries are separated by a comma followed by a space.
	 */
	public static final String JDBC_AUTHENTICATION_BLACK_LIST_DEFAULTS = "ORDS_PUBLIC_USER, ORDS_METADATA, APEX_REST_PUBLIC_USER, APEX_LISTENER, APEX_PUBLIC_USER";
	public static final String JDBC_ADMINISTRATOR_ROLE = "jdbc.auth.admin.role";

	/*
	 * ORDS
	 */
	public static final String JDBC_RETRY_COUNT = "jdbc.RetryCount";
	public static final String REST_ENABLED_SQL = "restEnabledSql.active";
	public static final String SECURITY_REQUEST_AUTHENTICATION_FUNCTION = "security.requestAuthenticationFunction";
	public static final String DB_POOL_DESTROY_TIMEOUT = "db.poolDestroyTimeout";
	public static final String FEATURE_PLSQL_GATEWAY = "plsql.gateway.enabled";

	/*
	 * APEX TEXT LOADER
	 */
	public static final String DB_BATCH_LOAD_ERRORS_MAX = "db.batchload.errorsMax";

	/*
	 * ORDS INSTALL
	 */

	public static final String DB_ADMIN_USER = "db.adminUser";
	public static final String DB_ADMIN_PASSWORD = "db.adminUser.password";
	public static final String DB_CDB_ADMIN_USER = "db.cdb.adminUser";
	public static final String DB_CDB_ADMIN_PASSWORD = "db.cdb.adminUser.password";
}
