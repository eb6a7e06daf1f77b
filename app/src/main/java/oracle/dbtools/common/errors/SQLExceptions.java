package oracle.dbtools.common.errors;

import java.sql.SQLException;

/**
 * Helpers for SQL exceptions.
 */
public final class SQLExceptions {
    private SQLExceptions() {
    }

    /**
     * The first vendor error code in the chain of exceptions and their causes, or 0.
     */
    public static int getErrorCode(SQLException e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof SQLException && ((SQLException) t).getErrorCode() != 0) {
                return ((SQLException) t).getErrorCode();
            }
        }
        return 0;
    }
}
