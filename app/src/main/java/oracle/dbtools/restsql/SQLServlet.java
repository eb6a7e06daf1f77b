package oracle.dbtools.restsql;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Messages of the services that take SQL in a request body.
 */
public final class SQLServlet {
    private SQLServlet() {
    }

    public static final Translatable ERROR_CONTENT_TYPE_NOT_ACCEPTED = new TranslatableMessage(SQLServlet.class,
            "ERROR_CONTENT_TYPE_NOT_ACCEPTED", "The request's content type is not accepted: send application/json or application/sql");
}
