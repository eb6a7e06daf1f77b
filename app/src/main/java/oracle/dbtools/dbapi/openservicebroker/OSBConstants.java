/*
 * Holds the broker's two route templates, with :instance_id as the path placeholder, and the JSON
 * field names used for request parameters. Only the URI constants are public; the field names are
 * package-private. The public constructor creates an instance with no state.
 */
package oracle.dbtools.dbapi.openservicebroker;

public class OSBConstants {

	public OSBConstants() {
	}

	public final static String CATALOG_URI = "/openservicebroker/v2/catalog";
	public final static String INSTANCES_URI = "/openservicebroker/v2/service_instances/:instance_id";

	/**
	 * Several names repeat token keys that CDBServiceHandler keeps as its own private copies, so a
	 * rename here does not change them.
	 */
	static final String ADMIN_NAME = "admin_name";
	static final String ADMIN_PASSWORD = "admin_password";
	static final String AUTO_REST_AUTH = "auto_rest_auth";
	static final String FILE_NAME_CONVERT = "file_name_convert";
	static final String KEYSTORE_PASSWORD = "keystore_password";
	static final String GRANTS = "grants";
	static final String MAX_SHARED_TEMP_SIZE = "max_shared_temp_size";
	static final String MAX_SIZE = "max_size";
	static final String PARAMETERS = "parameters";
	static final String PASSWORD = "password";
	static final String PDB_NAME = "pdb_name";
	static final String TEMP_FILE_REUSE = "temp_file_reuse";
	static final String ROLES = "roles";
	static final String SRC_PDB_NAME = "src_pdb_name";
	static final String SERVICE_ID = "service_id";
	static final String URL_MAPPING_PATTERN = "url_mapping_pattern";
	static final String URL_MAPPING_TYPE = "url_mapping_type";
	static final String USER = "user";

}
