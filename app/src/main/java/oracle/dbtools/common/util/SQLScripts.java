package oracle.dbtools.common.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs SQL scripts: statements that end with ';' at the end of a line, run in turn. Lines that
 * start with "--" between statements are comments.
 */
public final class SQLScripts {
    private SQLScripts() {
    }

    /**
     * Runs the statements until one fails and returns what they print: each row of a query on a
     * line, its values separated by tabs. A statement that fails prints ERROR with its line number
     * and first line, then the first line of the error's message, and ends the script.
     */
    public static String execute(Connection conn, String script) {
        final StringBuilder out = new StringBuilder();
        final StringBuilder sql = new StringBuilder();
        final String[] lines = script.split("\r?\n");
        int first = 0;
        for (int i = 0; i <= lines.length; i++) {
            final String line = i < lines.length ? lines[i].trim() : ";";
            if (sql.length() == 0 && (line.isEmpty() || line.startsWith("--") || line.equals(";"))) {
                continue;
            }
            if (sql.length() == 0) {
                first = i + 1;
            }
            sql.append(i < lines.length ? lines[i] : "").append('\n');
            if (line.endsWith(";")) {
                final String statement = sql.toString().trim().replaceAll(";$", "");
                sql.setLength(0);
                try (Statement s = conn.createStatement()) {
                    if (s.execute(statement)) {
                        print(s.getResultSet(), out);
                    }
                } catch (SQLException e) {
                    return out.append(ERROR).append(first).append(": ").append(firstLine(statement)).append('\n')
                        .append(firstLine(String.valueOf(e.getMessage()))).append('\n').toString();
                }
            }
        }
        return out.toString();
    }

    private static void print(ResultSet rs, StringBuilder out) throws SQLException {
        try (rs) {
            final int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                for (int c = 1; c <= columns; c++) {
                    out.append(c > 1 ? "\t" : "").append(rs.getString(c));
                }
                out.append('\n');
            }
        }
    }

    private static String firstLine(String text) {
        final int end = text.indexOf('\n');
        return end < 0 ? text : text.substring(0, end);
    }

    /**
     * How the output tells of a statement that failed.
     */
    public static final String ERROR = "ERROR at line ";
}
