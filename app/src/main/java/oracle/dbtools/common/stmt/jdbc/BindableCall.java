package oracle.dbtools.common.stmt.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.common.stmt.Statement;

/**
 * A prepared statement that changes rows and gives back the columns it was asked to return.
 */
public class BindableCall extends BindableQuery {
    BindableCall(PreparedStatement stmt, Statement statement, String[] returning) {
        super(stmt, statement);
        this.stmt = stmt;
        this.returning = returning;
    }

    /**
     * Runs the statement; the results hold the returned columns of the row it changed.
     */
    public BindableCallResults execute() throws SQLException {
        stmt.executeUpdate();
        Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (returning.length > 0) {
            try (ResultSet rs = stmt.getGeneratedKeys()) {
                if (rs.next()) {
                    for (String name : returning) {
                        values.put(name, rs.getObject(name));
                    }
                }
            }
        }
        return new BindableCallResults(values);
    }

    private final PreparedStatement stmt;
    private final String[] returning;
}
