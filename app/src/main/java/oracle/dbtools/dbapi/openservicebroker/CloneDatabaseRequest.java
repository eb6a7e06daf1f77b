/*
 * Holds the JSON parameters of the clone-database plan, which Jackson binds by the names in
 * OSBConstants.
 */
package oracle.dbtools.dbapi.openservicebroker;

import static oracle.dbtools.dbapi.openservicebroker.OSBConstants.*;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The parameters of the clone-database plan.
 */
class CloneDatabaseRequest {
	@JsonProperty(PDB_NAME)
	String pdbName;
	@JsonProperty(SRC_PDB_NAME)
	String srcPdbName;
	@JsonProperty(KEYSTORE_PASSWORD)
	String keystorePassword;
	@JsonProperty(FILE_NAME_CONVERT)
	String fileNameConvert;
	@JsonProperty(MAX_SIZE)
	String maxSize;
	@JsonProperty(MAX_SHARED_TEMP_SIZE)
	String maxSharedTempSize;
	/**
	 * Boxed, so an absent value stays null and can be told apart from false.
	 */
	@JsonProperty(TEMP_FILE_REUSE)
	Boolean reuseTempFile;
}
