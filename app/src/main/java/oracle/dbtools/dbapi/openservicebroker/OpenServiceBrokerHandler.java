package oracle.dbtools.dbapi.openservicebroker;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * The service that an Open Service Broker offers: its catalog and the provisioning of instances.
 */
public interface OpenServiceBrokerHandler {

	/**
	 * Provisions the instance and writes the response; a request that cannot be met throws a
	 * ServletResponseException.
	 */
	void provision(ProvisioningRequest provisioningRequest, HttpServletResponse resp);

	/**
	 * The class path of the catalog's TashTemplate.
	 */
	String staticCatalogPath();

	/**
	 * The values of the catalog's tokens for the pool that the request is mapped to.
	 */
	Map<String, String> tokens(String encodedPoolIdentifier);
}
