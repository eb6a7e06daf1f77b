/*
 * Serves a JSON resource by running the handler's query and passing the result set to a collection
 * or item resource, chosen by the resource type fixed at construction. When the handler content is
 * XML, the metadata is first rebuilt from the script XML. That rebuilt metadata then drives both
 * the query and the resource settings. Collections also start pagination from the request before
 * the query runs. A SQLException is turned into the exception from the shared generator error
 * handler, and the result set and statement are closed in the finally block.
 */
package oracle.dbtools.rest.resource.generator.json;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.rest.resource.ResourceType;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.XMLResourceUtility;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResource;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCItemResource;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;
import oracle.dbtools.rest.script.SQLDependencies;

public abstract class JSONResourceGeneratorBase implements ResourceGenerator {
    private final JDBCResources jdbc;
    private final Pagination pagination;
    private final JDBCCollectionResources resources;
    private final ResourceType resourceType;
    private final SQLDependencies sqlDeps;
    
    protected JSONResourceGeneratorBase(JDBCResources jdbc, 
                                        JDBCCollectionResources resources, 
                                        Pagination pagination,
                                        ResourceType resourceType,
                                        SQLDependencies sqlDeps) {
        this.jdbc = jdbc;
        this.resources = resources;
        this.pagination = pagination;
        this.resourceType = resourceType;
        this.sqlDeps = sqlDeps;
    }
    
    @Override
    public void service(ResourceGeneratorMetadata metadata, 
                        HttpServletRequest request, 
                        HttpServletResponse response) throws ServletException, IOException {
       
      BindableQuery stmt = null;
      ResultSet rs = null;
      // A separate variable holds whichever metadata applies. For XML content it is replaced by
      // metadata derived from the script XML, the SQL dependencies and the request, and every
      // later step uses that replacement.
      ResourceGeneratorMetadata specificMetadata = metadata;
      if (specificMetadata.content().contentKind() == ResourceHandlerContent.ContentKind.XML) {
          specificMetadata = XMLResourceUtility.createMetadataFromScriptXML(specificMetadata, sqlDeps, request);
      }
      
      try {
          stmt = jdbc.query(specificMetadata, request);
          // The query is built before this switch for every type, but a type other than COLLECTION
          // or ITEM reaches the default branch, which executes nothing and writes nothing to the
          // response.
          switch (resourceType) {
              case COLLECTION:
                  // Pagination starts before the query executes, using the request and the
                  // metadata's pagination settings. The returned state goes to the collection
                  // resource together with the result set.
                  PaginationState state = pagination.startPagination(request, specificMetadata.pagination());
                  rs = stmt.executeQuery();
                  collectionResource(specificMetadata).generate(request, response, rs, state);
                  break;
              case ITEM:
                  rs = stmt.executeQuery();
                  itemResource(specificMetadata).generate(request, response, rs);
                  break;
              default:
                  break;
          }
      } catch (SQLException e) {
          // The handler returns the exception, and it is thrown here. The finally block still runs
          // afterwards.
          throw ResourceGeneratorErrors.getInstance().handle(e);
      } finally {
          // Closes the result set before the statement. Either one may still be null if building
          // or executing the query failed.
          Closeables.close(rs, stmt);
      }
    }
    
    /**
     * Create the collection resource to manage the generation of this resource type.
     * @param metadata the generation metadata
     */
    protected JDBCCollectionResource collectionResource(ResourceGeneratorMetadata metadata) {
        // Settings shared by all metadata come first. The page size is the pagination limit, so a
        // limit of 25 gives pages of 25 rows.
        JDBCCollectionResource.Builder collection = resources.collection();
        collection.editable(metadata.editable())
                  .pageSize(metadata.pagination().limit())
                  .describedBy(metadata.describedBy())
                  .resourceBundle(metadata.resourceBundle());
        
        // Metadata presence, ignored fields and key field options exist only on JDBC generator
        // metadata. For other metadata these builder calls are skipped.
        if (metadata instanceof JDBCResourceGeneratorMetadata) {
            JDBCResourceGeneratorMetadata jdbcMetadata = (JDBCResourceGeneratorMetadata) metadata;
            collection.hasMetadata(jdbcMetadata.hasMetadata());
            collection.ignoreFields(jdbcMetadata.ignoredFields());
            collection.includeKeyFields(jdbcMetadata.includeKeyFields());
            collection.keyFields(jdbcMetadata.keyFields());
        }
        return collection.build();
    }

    /**
     * Create the item resource to manage the generation of this resource type.
     * @param metadata the generation metadata
     */
    protected JDBCItemResource itemResource(ResourceGeneratorMetadata metadata) {
        // Items take only editability and the resource bundle from common metadata. Unlike
        // collections, they set no page size or describedBy value.
        JDBCItemResource.Builder item = resources.item();
        item.editable(metadata.editable());
        item.resourceBundle(metadata.resourceBundle());

        // Applies the same JDBC-specific field options that collections receive.
        if (metadata instanceof JDBCResourceGeneratorMetadata) {
            JDBCResourceGeneratorMetadata jdbcMetadata = (JDBCResourceGeneratorMetadata) metadata;
            item.hasMetadata(jdbcMetadata.hasMetadata());
            item.ignoreFields(jdbcMetadata.ignoredFields());
            item.includeKeyFields(jdbcMetadata.includeKeyFields());
            item.keyFields(jdbcMetadata.keyFields());
        }
        return item.build();
    }
}
