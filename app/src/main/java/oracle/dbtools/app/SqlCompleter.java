package oracle.dbtools.app;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.app.CompletionItem.Type;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.Token;
import oracle.dbtools.parser.plsql.SqlEarley;

/**
 * Completes the word that ends at a place in SQL text: with the keywords that the SQL grammar
 * expects there and, where it expects a name and a connection is given, with the names of the
 * tables (right after FROM, JOIN, INTO, UPDATE or TABLE) or of the tables and columns that the
 * connection's user sees, read through the connection's DatabaseMetaData.
 */
public class SqlCompleter {

    static final Set<String> TABLE_PLACES = Set.of("FROM", "JOIN", "INTO", "UPDATE", "TABLE");

    private final Connection conn;

    public SqlCompleter(Connection conn) {
        this.conn = conn;
    }

    public Connection getConnection() {
        return conn;
    }

    public CompletionList complete(String text, int pos) {
        // a missing text is empty, and the place is within the text
        text = text == null ? "" : text;
        pos = Math.max(0, Math.min(pos, text.length()));
        List<LexerToken> src = LexerToken.parse(text.substring(0, pos));
        String prefix = "";
        if (!src.isEmpty() && src.get(src.size() - 1).end == pos && src.get(src.size() - 1).type == Token.IDENTIFIER) {
            prefix = src.remove(src.size() - 1).content;
        }
        SqlEarley earley = SqlEarley.partialRecognizer();
        Matrix matrix = new Matrix(earley);
        earley.parse(src, matrix);
        Set<String> expected = matrix.expected(src.size());

        CompletionList ret = new CompletionList();
        String upper = prefix.toUpperCase();
        for (String s : expected) {
            if (s.startsWith("'" + upper) && Character.isLetter(s.charAt(1))) {
                ret.entries.add(new CompletionItem(s.substring(1, s.length() - 1), Type.KEYWORD));
            }
        }
        if (conn != null && expected.contains("identifier")) {
            try {
                DatabaseMetaData md = conn.getMetaData();
                String pattern = (md.storesLowerCaseIdentifiers() ? prefix.toLowerCase()
                        : md.storesUpperCaseIdentifiers() ? upper : prefix) + "%";
                String schema = conn.getSchema();
                names(md.getTables(null, null, pattern, null), "TABLE_NAME", Type.TABLE, schema, ret);
                if (src.isEmpty() || !TABLE_PLACES.contains(src.get(src.size() - 1).content.toUpperCase())) {
                    names(md.getColumns(null, null, null, pattern), "COLUMN_NAME", Type.COLUMN, schema, ret);
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return ret;
    }

    /**
     * The names of the user's own schema first, then those of the other schemas.
     */
    private static void names(ResultSet rs, String column, Type type, String schema, CompletionList ret) throws SQLException {
        Set<String> own = new TreeSet<String>();
        Set<String> names = new TreeSet<String>();
        try (rs) {
            while (rs.next()) {
                (Objects.equals(rs.getString("TABLE_SCHEM"), schema) ? own : names).add(rs.getString(column));
            }
        }
        names.removeAll(own);
        for (Set<String> list : List.of(own, names)) {
            for (String name : list) {
                ret.entries.add(new CompletionItem(name, type));
            }
        }
    }
}
