package oracle.dbtools.rest.resource.modules;

import oracle.dbtools.common.stmt.Statement;

/**
 * What a resource runs: a statement, or the text of a script in XML that gives one.
 */
public record ResourceHandlerContent(ContentKind contentKind, String source, Statement statement) {
    public ResourceHandlerContent(Statement statement) {
        this(ContentKind.QUERY, statement.sql(), statement);
    }

    public enum ContentKind {
        QUERY, XML
    }
}
