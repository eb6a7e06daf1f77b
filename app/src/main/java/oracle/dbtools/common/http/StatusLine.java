package oracle.dbtools.common.http;

/**
 * Something that carries an HTTP status code.
 */
public interface StatusLine {
    int statusCode();
}
