package oracle.dbtools.dbapi.openservicebroker;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The body of a provisioning PUT: the plan chosen and its parameters. The other fields that
 * platforms send are not used.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProvisioningRequest {
	public String plan_id;
	public Object parameters;
}
