package oracle.dbtools.common.resources;

/**
 * Resources by their path below some base.
 */
public interface Resources {
    /**
     * The resource at the path, or null when there is none.
     */
    Resource get(String path);
}
