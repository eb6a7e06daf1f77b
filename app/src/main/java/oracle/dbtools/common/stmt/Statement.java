package oracle.dbtools.common.stmt;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * SQL text with the data type and access of the binds it declares.
 */
public final class Statement {
    private Statement(String sql, Map<String, Parameter> parameters) {
        this.sql = sql;
        this.parameters = parameters;
    }

    public String sql() {
        return sql;
    }

    /**
     * The declared bind of that name, in any case, or null.
     */
    public Parameter parameter(String name) {
        return parameters.get(name);
    }

    /**
     * The declared binds by name, in any case.
     */
    public Map<String, Parameter> parameters() {
        return parameters;
    }

    public record Parameter(String dataType, String access) {
        /**
         * Whether the statement gives the bind's value back: an OUT or INOUT bind.
         */
        public boolean outbound() {
            return access != null && access.toUpperCase(Locale.ROOT).endsWith("OUT");
        }
    }

    public static final class Builder {
        Builder() {
        }

        public Builder append(String text) {
            sql.append(text);
            return this;
        }

        public Builder parameter(String name, String dataType, String access) {
            parameters.put(name, new Parameter(dataType, access));
            return this;
        }

        public Statement build() {
            return new Statement(sql.toString(), Collections.unmodifiableSortedMap(new TreeMap<>(parameters)));
        }

        private final StringBuilder sql = new StringBuilder();
        private final SortedMap<String, Parameter> parameters = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    private final String sql;
    private final Map<String, Parameter> parameters;
}
