package oracle.dbtools.url.mapping.tenant;

/**
 * What a tenant mapping is looked up by: the host a request was sent to.
 */
public final class TenantMappingIdentifier {
	private final String host;

	public TenantMappingIdentifier(String host) {
		this.host = host;
	}

	public String host() {
		return host;
	}

	@Override
	public String toString() {
		return host;
	}
}
