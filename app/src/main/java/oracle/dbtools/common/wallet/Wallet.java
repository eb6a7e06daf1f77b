package oracle.dbtools.common.wallet;

/**
 * A store of credentials.
 */
public interface Wallet {
    /**
     * @return the password of the user for the alias, or null when the wallet has none
     */
    char[] getPassword(String alias, String user) throws WalletException;
}
