package oracle.dbtools.common.wallet;

/**
 * Makes service credentials.
 */
public final class WalletCredentials {
    private WalletCredentials() {
    }

    public static ServiceCredentials credentials(String user, char[] password) {
        return new ServiceCredentials() {
            @Override
            public String user() {
                return user;
            }

            @Override
            public char[] password() {
                return password;
            }
        };
    }

    /**
     * The service user's credentials; nothing reads the administrators' ones, so they are not kept.
     */
    public static ServiceCredentials credentials(String user, char[] password, String adminUser, char[] adminPassword,
            String cdbAdminUser, char[] cdbAdminPassword) {
        return credentials(user, password);
    }
}
