/*
 * Holds the JSON parameters of the create-database plan, which Jackson binds by the names in
 * OSBConstants.
 */
package oracle.dbtools.dbapi.openservicebroker;

import static oracle.dbtools.dbapi.openservicebroker.OSBConstants.*;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The parameters of the create-database plan.
 */
class CreateDatabaseRequest {
	@JsonProperty(PDB_NAME)
	String pdbName;
	@JsonProperty(ADMIN_NAME)
	String adminName;
	@JsonProperty(ADMIN_PASSWORD)
	String adminPassword;
	/**
	 * Starts empty, so a request that omits roles still gives a collection to iterate.
	 */
	@JsonProperty(ROLES)
	Collection<String> roles = new ArrayList<>();
	@JsonProperty(FILE_NAME_CONVERT)
	String fileNameConvert;
	@JsonProperty(MAX_SIZE)
	String maxSize;
	@JsonProperty(MAX_SHARED_TEMP_SIZE)
	String maxSharedTempSize;
	@JsonProperty(TEMP_FILE_REUSE)
	Boolean reuseTempFile;
	@JsonProperty(URL_MAPPING_TYPE)
	String urlMappingType;
	@JsonProperty(URL_MAPPING_PATTERN)
	String urlMappingPattern;
	/**
	 * A primitive, so an absent value reads as false, unlike the boxed reuseTempFile.
	 */
	@JsonProperty(AUTO_REST_AUTH)
	boolean autoRESTAuth;
}
