package oracle.dbtools.rest.resource;

/**
 * What a resource gives: a page of rows or one row.
 */
public enum ResourceType {
    COLLECTION, ITEM
}
