/*
 * Holds SQL texts with the one bind list they all use. Both lists are kept as given, not copied.
 */
package oracle.dbtools.rest.script.model;

import java.util.List;

import oracle.dbtools.rest.script.model.bind.SQLBind;

/**
 * Statements and the binds they share.
 */
public class SQLRequest {
    public SQLRequest(List<String> sqls, List<SQLBind> binds) {
        this.sqls = sqls;
        this.binds = binds;
    }

    public List<String> getSQLs() {
        return sqls;
    }

    public List<SQLBind> getBinds() {
        return binds;
    }

    private final List<String> sqls;
    private final List<SQLBind> binds;
}
