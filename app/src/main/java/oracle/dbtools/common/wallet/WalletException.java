/*
 * Checked exception for wallet lookups that keeps the underlying failure as its cause.
 */
package oracle.dbtools.common.wallet;

public class WalletException extends Exception {
    public WalletException(String message, Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = 1L;
}
