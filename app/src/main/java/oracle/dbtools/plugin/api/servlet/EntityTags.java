package oracle.dbtools.plugin.api.servlet;

/**
 * Makes and checks entity tags.
 */
public interface EntityTags {
    /**
     * A strong tag made from a digest of the text.
     */
    EntityTag entityTag(String text);
}
