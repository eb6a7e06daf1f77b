/*
 * Being a SQLException, it passes through code that already declares SQLException; the factory is
 * the only way to make one, always with the same fixed message.
 */
package oracle.dbtools.common.config.db;

import java.sql.SQLException;

/**
 * A wallet archive holds nothing a connection can use.
 */
public class InvalidWalletArchiveException extends SQLException {
    private InvalidWalletArchiveException() {
        super("The wallet archive holds no wallet, service alias or tnsnames.ora entries");
    }

    public static InvalidWalletArchiveException invalid() {
        return new InvalidWalletArchiveException();
    }

    private static final long serialVersionUID = 1L;
}
