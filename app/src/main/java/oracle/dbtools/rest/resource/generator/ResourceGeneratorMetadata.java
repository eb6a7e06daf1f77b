package oracle.dbtools.rest.resource.generator;

import java.util.ResourceBundle;

import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;

/**
 * What a generator needs to know of a resource.
 */
public interface ResourceGeneratorMetadata {
    ResourceHandlerContent content();

    Pagination.Settings pagination();

    /**
     * Whether the resource takes changes.
     */
    boolean editable();

    /**
     * The URI of the resource's description, or null.
     */
    String describedBy();

    /**
     * The texts that name the resource's fields (by column name), or null.
     */
    ResourceBundle resourceBundle();

    /**
     * The same metadata with other content.
     */
    ResourceGeneratorMetadata withContent(ResourceHandlerContent content);
}
