/*
 * Hands out empty statement builders for callers to append SQL text and bind declarations to.
 */
package oracle.dbtools.common.stmt;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Starts statements.
 */
@Provides
public class Statements {
    public Statement.Builder query() {
        return new Statement.Builder();
    }
}
