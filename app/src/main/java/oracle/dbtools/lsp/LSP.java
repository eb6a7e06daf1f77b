package oracle.dbtools.lsp;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import oracle.dbtools.app.CompletionList;
import oracle.dbtools.parser.json.NamedValue;
import oracle.dbtools.parser.json.ResponseError;
import oracle.dbtools.parser.json.Util;

/**
 * The language server's start: reads JSON-RPC messages framed by a Content-Length header from
 * standard input, hands each to the matching LanguageServer method and writes the answers, and the
 * diagnostics of opened and changed documents, to standard output.
 */
public class LSP {

    public static final Logger LOG = Logger.getLogger(LSP.class.getName());

    /**
     * LSP completion item kinds (keyword, class, field) by CompletionItem.Type.
     */
    static final int[] KINDS = {14, 7, 5};

    final LanguageServer server = new LanguageServer();
    final InputStream in;
    final OutputStream out;

    LSP(InputStream in, OutputStream out) {
        this.in = new BufferedInputStream(in);
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        new LSP(System.in, System.out).run();
        // The background parsers' threads do not end by themselves.
        System.exit(0);
    }

    /**
     * Answers the messages until exit, shutdown or the end of the input.
     */
    void run() throws IOException {
        for (String body; (body = read()) != null;) {
            NamedValue json = NamedValue.parse(body);
            Message m = new Message();
            NamedValue v = json.child("\"id\"");
            m.id = v == null ? -1 : Integer.parseInt(v.atomic);
            v = json.child("\"method\"");
            m.method = v == null ? null : Util.cleanText(v.atomic);
            m.params = json.child("\"params\"");
            m.result = json.child("\"result\"");
            if (!m.isProcessable()) continue;
            if ("exit".equals(m.method)) return;
            Object result;
            try {
                result = handle(m);
            } catch (Exception | AssertionError e) {
                LOG.log(Level.SEVERE, m.method, e);
                result = new ResponseError(-32603, String.valueOf(e.getMessage()), m.method);
            }
            if (result instanceof PublishDiagnosticsParams) {
                send("{\"jsonrpc\":\"2.0\",\"method\":\"textDocument/publishDiagnostics\",\"params\":" + json(result) + "}");
            } else if (m.id >= 0) {
                send("{\"jsonrpc\":\"2.0\",\"id\":" + m.id + (result instanceof ResponseError ? ",\"error\":"
                        + ((ResponseError) result).toJson() : ",\"result\":" + json(result)) + "}");
            }
            if ("shutdown".equals(m.method)) return;
        }
    }

    /**
     * The result of a request or notification: a Jsonable or array of them, JSON text, a
     * CompletionList, a ResponseError, or null.
     */
    private Object handle(Message m) throws Exception {
        NamedValue p = m.params;
        switch (m.method) {
            case "initialize": return server.initialize(p);
            case "initialized": server.initialized(); return null;
            case "shutdown": return null;
            case "textDocument/didOpen": return server.didOpenTextDocument(p);
            case "textDocument/didChange": return server.didChangeTextDocument(p);
            case "textDocument/completion": return server.completion(p);
            case "textDocument/hover": return server.hover(p);
            case "textDocument/documentSymbol": return server.documentSymbol(p);
            case "textDocument/codeLens": return server.codeLens(p);
            case "textDocument/formatting": return server.formatting(p);
            case "textDocument/foldingRange": return server.foldingRange(p);
            case "textDocument/documentColor": return server.documentColor(p);
            case "textDocument/colorPresentation": return server.colorPresentation(p);
            case "workspace/executeCommand":
                // A text answer comes escaped for a JSON string, without its quotes.
                Object ret = server.executeCommand(p);
                return ret instanceof String ? "\"" + ret + "\"" : ret;
            default:
                return m.id < 0 ? null : new ResponseError(-32601, "Method not found", m.method);
        }
    }

    private static String json(Object o) {
        if (o instanceof Jsonable) return ((Jsonable) o).toJson();
        if (o instanceof Object[]) {
            return Arrays.stream((Object[]) o).map(LSP::json).collect(Collectors.joining(",", "[", "]"));
        }
        if (o instanceof CompletionList) {
            return ((CompletionList) o).entries.stream().map(i -> "{\"label\":\"" + Util.sugarcoatText(i.entry)
                    + "\",\"kind\":" + KINDS[i.type.ordinal()] + "}")
                    .collect(Collectors.joining(",", "{\"isIncomplete\":false,\"items\":[", "]}"));
        }
        return String.valueOf(o);
    }

    /**
     * The body of the next message, or null at the end of the input.
     */
    private String read() throws IOException {
        int length = 0;
        for (StringBuilder line = new StringBuilder();;) {
            int c = in.read();
            if (c < 0) return null;
            if (c == '\r') continue;
            if (c != '\n') {
                line.append((char) c);
                continue;
            }
            if (line.length() == 0) break;
            if (line.toString().toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
            line.setLength(0);
        }
        return new String(in.readNBytes(length), StandardCharsets.UTF_8);
    }

    private void send(String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("Content-Length: " + bytes.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }
}
