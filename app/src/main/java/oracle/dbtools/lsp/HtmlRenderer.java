/*
 * Renders a JDBC result set as an HTML document with one table: a header row of escaped column
 * names, then up to 10,000 rows of escaped cell strings.
 */
package oracle.dbtools.lsp;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

class HtmlRenderer implements GridRenderer {

    @Override
    public String render(ResultSet rs) throws SQLException {
        final ResultSetMetaData rsmd = rs.getMetaData();

        final StringBuilder ret = new StringBuilder("<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "<title>Query output:</title>\n" +
                "</head>\n" +
                "<body>\n");

        int cols = rsmd.getColumnCount();
        // Names are read once into an array, and its length also drives the cell loop for every
        // row.
        String[] columnNames = new String[cols];
        for (int i=1; i<=cols; i++) {
            columnNames[i-1] = rsmd.getColumnName(i);
        }

        ret.append("<table><tr>\n");

        boolean isEvenCol = true;
        for(int i=0; i<columnNames.length; i++) {
            ret.append("<th>");
            ret.append(escapeHtml(columnNames[i]));
            ret.append("</th>\n");
            isEvenCol = !isEvenCol;
        }
        ret.append("</tr>\n");

        int line = 0;

        // Because rs.next() is evaluated before the counter, the 10,001st row is fetched but not
        // rendered once 10,000 rows are written.
        while(rs.next() && 10000>line++) // limit displayed rows to 10k
        {
            ret.append("<tr>\n");

            for (int col = 0; col < columnNames.length; col++) {
                final String data = rs.getString(col+1);
                ret.append("<td>");
                // A null cell returns null from escapeHtml, and StringBuilder appends it as the
                // text "null".
                ret.append(escapeHtml(data));
                ret.append("</td>");
            }
            ret.append("</tr>\n");
        }
        ret.append("</table>\n");

        return ret.toString();
    }

    /**
     * Replaces the five HTML-special characters with entities so values cannot alter the markup,
     * e.g. a<b becomes a&lt;b. Other characters are copied unchanged.
     */
    private static String escapeHtml(String s) {
        if (s == null)
            return null;
        final StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
