/*
 * Provides the generator named json/query;type=item, which the JSON base class runs with the item
 * resource type, meaning one row.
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
 * The query's first row as JSON, or 404 when it has none.
 */
@Provides @Named("json/query;type=item")
public class JSONItemGenerator extends JSONResourceGeneratorBase {
    @Inject
    JSONItemGenerator(JDBCResources jdbc, JDBCCollectionResources resources, Pagination pagination, SQLDependencies sqlDeps) {
        // The dependencies match the collection generator's; ResourceType.ITEM is the only
        // difference passed to the base.
        super(jdbc, resources, pagination, ResourceType.ITEM, sqlDeps);
    }
}
