/*
 * Carries the diagnostics for one document URI and writes them as a JSON object.
 */
package oracle.dbtools.lsp;

import oracle.dbtools.lsp.features.Diagnostic;

public class PublishDiagnosticsParams implements Jsonable {

    String uri;

    Diagnostic[] diagnostics;

    public PublishDiagnosticsParams(String uri, Diagnostic diagnostic) {
        this.uri = uri;
        diagnostics = new Diagnostic[] {diagnostic};
    }

    public PublishDiagnosticsParams(String uri, Diagnostic[] diagnostics) {
        this.uri = uri;
        this.diagnostics = diagnostics;
    }

    @Override
    public String toJson() {
        // The uri goes in as stored, with no quotes added, so it must already be a JSON string
        // literal.
        StringBuilder ret =
                new StringBuilder("{  \"uri\": " + uri + ", \"diagnostics\": [");
        int pos = 0;
        for (Diagnostic entry : diagnostics) {
            // A comma goes before every entry except the first.
            if (0 < pos++) {
                ret.append(',');
            }
            ret.append(entry.toJson());
        }
        ret.append("]}");
        return ret.toString();
    }

}
