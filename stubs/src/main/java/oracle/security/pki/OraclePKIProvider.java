// Stand-in for Oracle's security provider oracle.security.pki.OraclePKIProvider.
package oracle.security.pki;

import java.security.Provider;

/**
 * The provider of wallet keystores. It offers no services: the database stand-in is reached in
 * process, without TLS, so no wallet keystore is ever loaded.
 */
public class OraclePKIProvider extends Provider {
    private static final long serialVersionUID = 1L;

    public OraclePKIProvider() {
        super("OraclePKI", "1.0", "Wallet provider of the database stand-in; no services");
    }
}
