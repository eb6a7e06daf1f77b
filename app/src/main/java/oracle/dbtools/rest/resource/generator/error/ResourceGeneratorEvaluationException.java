package oracle.dbtools.rest.resource.generator.error;

import java.sql.SQLException;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;

public class ResourceGeneratorEvaluationException extends ServletResponseException {
    private static final long serialVersionUID = 2702951476899483340L;

    /**
     * Wraps a SQLException raised while evaluating a resource. The message carries the cause's
     * vendor error code, turned into a string, followed by the cause's own message.
     */
    ResourceGeneratorEvaluationException(SQLException cause) {
        super(555, AUDIT, cause, 
                Reason.reason("resource.generator.evaluation", 
                        new TranslatableMessage(ResourceGeneratorMessages.class,
                                  "ErrorDuringEvaluationOfResource",
                                  "",
                                  PrimitiveTypes.string(SQLExceptions.getErrorCode(cause)),
                                  cause.getMessage()))); 
        
    }
}
