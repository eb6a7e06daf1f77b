/*
 * Hands out new resource builders that share the injected identifier encoder and JSON streams.
 */
package oracle.dbtools.rest.resource.jdbc;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.rest.resource.ResourceIdentifiers;

/**
 * Starts the JSON resources of query results.
 */
@Provides
public class JDBCCollectionResources {
    @Inject
    JDBCCollectionResources(ResourceIdentifiers ids, JSONStreams streams) {
        this.ids = ids;
        this.streams = streams;
    }

    /**
     * Each call returns a fresh builder, so settings given to one resource never reach another.
     */
    public JDBCCollectionResource.Builder collection() {
        return new JDBCCollectionResource.Builder(ids, streams);
    }

    public JDBCItemResource.Builder item() {
        return new JDBCItemResource.Builder(ids, streams);
    }

    private final ResourceIdentifiers ids;
    private final JSONStreams streams;
}
