package oracle.dbtools.common.identifiers;

/**
 * Names the tenant, for example the database pool, that a request or message belongs to.
 */
public final class TenantIdentifier {
    public TenantIdentifier(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TenantIdentifier && ((TenantIdentifier) obj).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }

    private final String value;
}
