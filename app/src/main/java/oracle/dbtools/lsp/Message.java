/*
 * Holds the fields of one JSON-RPC message; isProcessable is true only when no result is set.
 */
package oracle.dbtools.lsp;

import oracle.dbtools.parser.json.NamedValue;

public class Message {

    String jsonrpc = null;

    int id = -1;

    String method = null;

    NamedValue params = null;

    NamedValue result = null;

    public boolean isProcessable() {
        return (result == null);
    }
}
