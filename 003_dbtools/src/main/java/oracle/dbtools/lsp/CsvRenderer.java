package oracle.dbtools.lsp;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

class CsvRenderer implements GridRenderer {

    @Override
    public String render(ResultSet rs) throws SQLException {

        final ResultSetMetaData rsmd = rs.getMetaData();

        final StringBuilder ret = new StringBuilder();

        int cols = rsmd.getColumnCount();
        for (int i=1; i<=cols; i++) {
            ret.append((1<i?",":"")+rsmd.getColumnName(i));
        }

        ret.append("\n");

        int line = 0;

        // rs.next() runs before the count, so at most 10000 rows are written: line takes the
        // values 0 through 9999.
        while(rs.next() && 10000>line++) {
            for (int i=1; i<=cols; i++) {
                // A SQL NULL is appended as the text "null".
                ret.append((1<i?",":"")+rs.getString(i));
            }
            ret.append("\n");
        }

        return ret.toString();
    }
}
