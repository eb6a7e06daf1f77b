/*
 * Turns a JSON request body into the script model. getScript reads the whole body, collects the
 * bind descriptions and splits statementText into statements through statements and add. It then
 * wraps the result as one request in one process. Every parse or shape failure answers 400.
 */
package oracle.dbtools.restsql.input;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.json.objects.JSONObjectsProvider;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.rest.script.InputRecognizer;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.SQLProcess;
import oracle.dbtools.rest.script.model.SQLRequest;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.rest.script.model.bind.SQLBind;
import oracle.dbtools.plugin.api.json.objects.JSONObject;

/**
 * Reads {"statementText": "...", "binds": [{"name", "data_type", "mode", "value"}]} as a script of
 * one process with one request: the statements of the text, cut at each ';' outside literals and
 * comments (a block, that starts with BEGIN or DECLARE, runs to the end), sharing the binds. A body
 * that is not such JSON is a bad request.
 */
public class JSONRecognizer implements InputRecognizer {
    public JSONRecognizer(BufferedReader body, SQLDependencies deps, HttpServletRequest request) {
        this.body = body;
    }

    @Override
    public Script getScript() throws IOException {
        StringWriter text = new StringWriter();
        // The reader is consumed here, so each body can yield a script only once.
        body.transferTo(text);
        try {
            JSONObject json = (JSONObject) new JSONObjectsProvider().read(text.toString());
            List<SQLBind> binds = new ArrayList<>();
            if (json.get("binds") != null) {
                // binds must be an array of objects, and a missing one means no binds. Any other
                // shape throws ClassCastException, which is caught below and answers 400.
                for (Object o : (List<?>) json.get("binds")) {
                    JSONObject bind = (JSONObject) o;
                    // mode defaults to IN when left out, while name, data_type and value stay null
                    // when absent.
                    binds.add(new SQLBind((String) bind.get("name"), (String) bind.get("data_type"),
                            bind.get("mode") == null ? "IN" : (String) bind.get("mode"), bind.get("value")));
                }
            }
            String statementText = (String) json.get("statementText");
            List<String> sqls = statementText == null ? List.of() : statements(statementText);
            // Text made only of blanks and semicolons yields no statements and is refused like a
            // missing statementText.
            if (sqls.isEmpty()) {
                throw new IOException("The body has no statementText");
            }
            return new Script(List.of(new SQLProcess(List.of(new SQLRequest(sqls, binds)))));
        } catch (IOException | ClassCastException e) {
            throw new BadRequestException(e);
        }
    }

    /**
     * block stays null until the first token of a statement decides it. While it is false, a ';'
     * token ends the statement at the token's begin offset, and the next statement starts at its
     * end. For example, SELECT 1 FROM DUAL;BEGIN x; END; is cut once, giving SELECT 1 FROM DUAL
     * and then BEGIN x; END; as the tail.
     */
    private static List<String> statements(String text) {
        List<String> sqls = new ArrayList<>();
        int start = 0;
        Boolean block = null;
        for (LexerToken t : LexerToken.parse(text)) {
            if (block == null) {
                block = t.content.equalsIgnoreCase("BEGIN") || t.content.equalsIgnoreCase("DECLARE");
            }
            if (!block && ";".equals(t.content)) {
                add(sqls, text.substring(start, t.begin));
                start = t.end;
                block = null;
            }
        }
        // The text after the last cut is always added, so a final statement needs no closing ';'.
        add(sqls, text.substring(start));
        return sqls;
    }

    /**
     * Blank pieces, such as the one between two adjacent semicolons, are dropped, and the pieces
     * kept are trimmed.
     */
    private static void add(List<String> sqls, String sql) {
        if (!sql.isBlank()) {
            sqls.add(sql.trim());
        }
    }

    private final BufferedReader body;
}
