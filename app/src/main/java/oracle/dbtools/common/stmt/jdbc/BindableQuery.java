/*
 * Wraps a PreparedStatement whose SQL uses :name placeholders. Each placeholder occurrence is
 * recorded in text order so that bind can set JDBC positions by name. The Statement's declared
 * parameters decide which binds are skipped and which SQL type converts a value. Closing this
 * closes the prepared statement.
 */
package oracle.dbtools.common.stmt.jdbc;

import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Token;

/**
 * A prepared query whose :name binds are set by name, each place the text names them.
 */
public class BindableQuery implements AutoCloseable {
    BindableQuery(PreparedStatement stmt, Statement statement) {
        this.stmt = stmt;
        this.statement = statement;
        List<LexerToken> tokens = LexerToken.parse(statement.sql());
        // A bind is a ':' token followed with no gap by an identifier or digits. Each occurrence
        // is listed, so ":a ... :a" fills two positions.
        for (int i = 1; i < tokens.size(); i++) {
            LexerToken name = tokens.get(i);
            if (":".equals(tokens.get(i - 1).content) && tokens.get(i - 1).end == name.begin
                    && (name.type == Token.IDENTIFIER || name.type == Token.DIGITS)) {
                binds.add(name.content);
            }
        }
    }

    /**
     * Sets the binds that values names (in any case), but not those declared for OUT only. A
     * declared data type (Oracle's name or a JDBCType's) converts the value.
     */
    public void bind(Map<String, ?> values) throws SQLException {
        // Copying into a case-insensitive map lets a :ID placeholder match a value keyed "id".
        Map<String, Object> byName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byName.putAll(values);
        for (int i = 0; i < binds.size(); i++) {
            Statement.Parameter declared = statement.parameter(binds.get(i));
            // Binds missing from values are left unset, and OUT-only ones are skipped; INOUT binds
            // are still set.
            if (!byName.containsKey(binds.get(i)) || declared != null && "OUT".equalsIgnoreCase(declared.access())) {
                continue;
            }
            Object value = byName.get(binds.get(i));
            Integer type = declared == null ? null : sqlType(declared.dataType());
            if (type == null) {
                // JDBC positions are 1-based, so index i maps to the (i+1)-th placeholder in the
                // text.
                stmt.setObject(i + 1, value);
            } else {
                stmt.setObject(i + 1, value, type);
            }
        }
    }

    public ResultSet executeQuery() throws SQLException {
        return stmt.executeQuery();
    }

    @Override
    public void close() throws SQLException {
        stmt.close();
    }

    private static Integer sqlType(String dataType) {
        // Everything from the first non-word character is dropped, so "VARCHAR2(100)" maps through
        // ORACLE_TYPES to VARCHAR and "INTEGER" falls through to JDBCType.valueOf. An unknown or
        // null name gives null, and the value is then set untyped.
        String name = dataType == null ? "" : dataType.toUpperCase().replaceAll("\\W.*", "");
        JDBCType type = ORACLE_TYPES.get(name);
        try {
            return (type == null ? JDBCType.valueOf(name) : type).getVendorTypeNumber();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static final Map<String, JDBCType> ORACLE_TYPES = Map.of("NUMBER", JDBCType.NUMERIC, "VARCHAR2", JDBCType.VARCHAR,
            "NVARCHAR2", JDBCType.NVARCHAR, "DATE", JDBCType.TIMESTAMP, "RAW", JDBCType.VARBINARY);
    private final PreparedStatement stmt;
    private final Statement statement;
    private final List<String> binds = new ArrayList<>();
}
