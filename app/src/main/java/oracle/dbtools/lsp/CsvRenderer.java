/*
 * Renders a JDBC result set as CSV text: a header row of column names, then at most 10,000 data
 * rows, each line ended with a newline.
 */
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
            // The comma goes before every column after the first. A null name or value prints as
            // "null" through string concatenation.
            ret.append((1<i?",":"")+escapeCsv(rsmd.getColumnName(i)));
        }

        ret.append("\n");

        int line = 0;

        // rs.next() runs first, so with 10,001 rows the loop stops after 10,000 with the cursor
        // already on row 10,001.
        while(rs.next() && 10000>line++) {
            for (int i=1; i<=cols; i++) {
                ret.append((1<i?",":"")+escapeCsv(rs.getString(i)));
            }
            ret.append("\n");
        }

        return ret.toString();
    }

    /**
     * A value holding a comma, double quote or line break is quoted, its double quotes doubled:
     * a,"b becomes "a,""b".
     */
    private static String escapeCsv(String s) {
        if (s == null || !(s.contains(",") || s.contains("\"") || s.contains("\n") || s.contains("\r")))
            return s;
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }
}
