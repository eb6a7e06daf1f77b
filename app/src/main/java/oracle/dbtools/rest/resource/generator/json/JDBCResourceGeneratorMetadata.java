package oracle.dbtools.rest.resource.generator.json;

import java.util.Collection;
import java.util.Set;

import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;

/**
 * Metadata of a resource over query results: which columns it shows and which identify a row.
 */
public interface JDBCResourceGeneratorMetadata extends ResourceGeneratorMetadata {
    /**
     * Whether items and collections have links.
     */
    boolean hasMetadata();

    Collection<String> ignoredFields();

    boolean includeKeyFields();

    /**
     * The columns, in order, whose values identify a row.
     */
    Set<String> keyFields();
}
