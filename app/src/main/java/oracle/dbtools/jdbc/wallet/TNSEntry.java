package oracle.dbtools.jdbc.wallet;

/**
 * One tnsnames.ora entry: its connect descriptor and the HTTPS proxy, if any, to reach it by.
 */
public final class TNSEntry {

    private final String connectionDescriptor;
    private final String httpsProxy;

    public TNSEntry(final String connectionDescriptor, final String httpsProxy) {
        this.connectionDescriptor = connectionDescriptor;
        this.httpsProxy = httpsProxy;
    }

    public String getConnectionDescriptor() {
        return connectionDescriptor;
    }

    public String getHttpsProxy() {
        return httpsProxy;
    }

    @Override
    public String toString() {
        return connectionDescriptor;
    }
}
