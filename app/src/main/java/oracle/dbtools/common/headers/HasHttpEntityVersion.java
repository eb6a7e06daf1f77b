package oracle.dbtools.common.headers;

/**
 * Something that carries the version of the HTTP entity it was made from.
 */
public interface HasHttpEntityVersion {
    HttpEntityVersion entityVersion();
}
