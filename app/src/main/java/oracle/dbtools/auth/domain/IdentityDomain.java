package oracle.dbtools.auth.domain;

/**
 * The identity domain, and its service, that users of a tenant sign in through.
 */
public final class IdentityDomain {
    private final String domain;
    private final String service;

    private IdentityDomain(String domain, String service) {
        this.domain = domain;
        this.service = service;
    }

    public static IdentityDomain identityDomain(String domain, String service) {
        return new IdentityDomain(domain, service);
    }

    @Override
    public String toString() {
        return domain + "/" + service;
    }
}
