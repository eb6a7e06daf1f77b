/*
 * Bundles the injected statement builder, the JDBC statement factory and the request's connection,
 * so script code receives them as public final fields.
 */
package oracle.dbtools.rest.script;

import java.sql.Connection;

import javax.inject.Inject;

import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * What running a script needs: the request's connection and the statement layer.
 */
@Provides
public class SQLDependencies {
    @Inject
    SQLDependencies(Statements stmts, JDBCStatements jdbc, Connection conn) {
        this.stmts = stmts;
        this.jdbc = jdbc;
        this.conn = conn;
    }

    public final Statements stmts;
    public final JDBCStatements jdbc;
    public final Connection conn;
}
