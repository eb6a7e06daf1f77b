package oracle.dbtools.rest.resource.jdbc;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;

/**
 * Prepares the statement of a resource on the request's connection, bound to the request's values.
 */
public interface JDBCResources {
    /**
     * The query, its binds set from the request's attributes of their names.
     */
    BindableQuery query(ResourceGeneratorMetadata metadata, HttpServletRequest request) throws SQLException;

    /**
     * The call, its binds set from the properties of the JSON object in the request's body; a
     * declared bind that the body leaves out is null.
     */
    BindableCall call(ResourceGeneratorMetadata metadata, HttpServletRequest request) throws SQLException;

    /**
     * The values of the call's OUT and INOUT binds.
     */
    JDBCResourcesProvider.CallResults outboundParameters(ResourceGeneratorMetadata metadata, BindableCallResults results)
            throws SQLException;
}
