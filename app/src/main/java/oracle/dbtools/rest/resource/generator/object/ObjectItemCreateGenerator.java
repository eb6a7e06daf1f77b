/*
 * Handles a create action on a tabular object. It turns the tabular metadata into an insert call,
 * runs it with the request's binds, commits, and answers 201 with a forward to the new row. The
 * row's location comes from each key field's value among the call's outbound parameters, encoded
 * as a resource identifier and resolved against the request URI. Integrity constraint violations
 * go to their own handler, and other SQL errors go to the shared generator error handler. Any
 * other metadata type is rejected with an IllegalArgumentException.
 */
package oracle.dbtools.rest.resource.generator.object;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.ResourceIdentifiers;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResourcesProvider;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;

@Provides @Named("object/action;type=create")
public class ObjectItemCreateGenerator implements ResourceGenerator {
    
    private final Connection conn;
    private final ResourceIdentifiers ids;
    private final JDBCResources jdbc;
    private final ObjectStatements stmts;
    
    @Inject
    ObjectItemCreateGenerator(Connection conn,
                              JDBCResources jdbc,
                              ObjectStatements stmts,
                              ResourceIdentifiers ids) {
        this.conn = conn;
        this.jdbc = jdbc;
        this.stmts = stmts;
        this.ids = ids;
    }
    
    @Override
    public void service(ResourceGeneratorMetadata metadata,
                        HttpServletRequest request,
                        HttpServletResponse response) throws ServletException, IOException {
        if (metadata instanceof JDBCTabularGeneratorMetadata) {
            JDBCTabularGeneratorMetadata objectMetadata = (JDBCTabularGeneratorMetadata) metadata;
            // The call and its outbound parameters use the insert metadata from here on.
            // objectMetadata is kept because the key fields are read from it.
            metadata = stmts.insertItem(objectMetadata);
            try (BindableCall call = jdbc.call(metadata, request)) {
                BindableCallResults results = call.execute();
                JDBCResourcesProvider.CallResults outbound = jdbc.outboundParameters(metadata, results);
                // The commit runs only after the call and the reading of outbound parameters both
                // succeed. A SQLException before this point skips it.
                conn.commit();
                Iterable<?> keyValues = keyValues(objectMetadata.keyFields(), outbound.parameters());
                String location = ids.encode(keyValues);
                UriRequest uri = UriRequest.uriRequest(request);
                // The location is set in an internal forward header, resolved against the request
                // URI, before the status is set to 201 Created.
                InternalHeaders.FORWARD.set(response, uri.resolveLocation(location));
                response.setStatus(HttpServletResponse.SC_CREATED);
            } catch (SQLIntegrityConstraintViolationException e) {
                throw IntegrityConstraintViolations.handle(e);
            } catch (SQLException e) {
                throw ResourceGeneratorErrors.getInstance().handle(e);
            }
        } else {
            throw new IllegalArgumentException();
        }   
    }
    
    /**
     * Each key is looked up in lower case, so a key field named ORDER_ID reads the parameter
     * order_id, and a missing one adds null. Values follow the iteration order of the key field
     * set.
     */
    private Iterable<?> keyValues(Set<String> keyFields, ImmutableMap<String, Object> values) {
        List<Object> keyValues = new ArrayList<>();
        for (String keyField : keyFields) {
            keyValues.add(values.get(keyField.toLowerCase()));
        }
        return Iterables.iterable(keyValues.listIterator());
    }
}
