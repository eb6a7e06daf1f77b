package oracle.dbtools.lsp;

/**
 * A value that writes itself as JSON text.
 */
public interface Jsonable {

    String toJson();
}
