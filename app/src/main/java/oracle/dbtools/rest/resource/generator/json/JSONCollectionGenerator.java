/*
 * Provides the generator named json/query;type=collection, which the JSON base class runs with the
 * collection resource type, meaning a page of rows.
 */
package oracle.dbtools.rest.resource.generator.json;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.rest.resource.ResourceType;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.script.SQLDependencies;

/**
 * A page of the query's rows as JSON.
 */
@Provides @Named("json/query;type=collection")
public class JSONCollectionGenerator extends JSONResourceGeneratorBase {
    @Inject
    JSONCollectionGenerator(JDBCResources jdbc, JDBCCollectionResources resources, Pagination pagination, SQLDependencies sqlDeps) {
        // The resource type is the only thing that differs from the item generator; every
        // dependency goes to the base unchanged.
        super(jdbc, resources, pagination, ResourceType.COLLECTION, sqlDeps);
    }
}
