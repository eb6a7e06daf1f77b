package oracle.dbtools.rest.resource.generator.error;

import java.sql.SQLException;

import oracle.dbtools.http.errors.ServletResponseException;

/**
 * Turns the errors of the database running a resource's statement into responses.
 */
public final class ResourceGeneratorErrors {
    private ResourceGeneratorErrors() {
    }

    public static ResourceGeneratorErrors getInstance() {
        return INSTANCE;
    }

    /**
     * A 555 response with the database's error code and message.
     */
    public ServletResponseException handle(SQLException e) {
        return new ResourceGeneratorEvaluationException(e);
    }

    private static final ResourceGeneratorErrors INSTANCE = new ResourceGeneratorErrors();
}
