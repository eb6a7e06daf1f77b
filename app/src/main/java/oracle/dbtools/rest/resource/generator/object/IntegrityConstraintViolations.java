/*
 * Turns the database's report that a row broke a constraint into a bad-request error whose reason
 * carries the database's own message.
 */
package oracle.dbtools.rest.resource.generator.object;

import java.sql.SQLIntegrityConstraintViolationException;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;

public final class IntegrityConstraintViolations {
    private IntegrityConstraintViolations() {
    }

    /**
     * A bad request that gives the rule the data broke, as the database words it.
     */
    public static BadRequestException handle(SQLIntegrityConstraintViolationException e) {
        // The reason code is integrity.constraint.violation, and its text is the
        // IntegrityConstraintViolation entry of the ResourceGeneratorMessages bundle, given an
        // empty string and the exception's message.
        return new BadRequestException(e, Reason.reason("integrity.constraint.violation",
                new TranslatableMessage(ResourceGeneratorMessages.class, "IntegrityConstraintViolation", "", e.getMessage())));
    }
}
