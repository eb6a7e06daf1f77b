package oracle.dbtools.common.config.db;

import java.sql.SQLException;

/**
 * A wallet archive names no service alias, and the settings give none.
 */
public class ServiceAliasMissingException extends SQLException {
    public ServiceAliasMissingException() {
        super("The wallet archive names no service alias; set db.wallet.zip.service");
    }

    private static final long serialVersionUID = 1L;
}
