/*
 * Satisfies GridRenderer with a render that returns null for any result set.
 */
package oracle.dbtools.lsp;

import java.sql.ResultSet;
import java.sql.SQLException;

class JsonRenderer implements GridRenderer {

    @Override
    public String render(ResultSet rs) throws SQLException {
        return null;
    }
}
