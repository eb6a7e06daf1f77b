/*
 * Answers language-protocol requests for SQL documents. It keeps one BackgroundParser per document
 * URI in parsers: the parser is created on open and given the new text on each change. Most
 * feature handlers read the URI from the request, store it in lastUrl, and wait for that parser.
 * They then walk its parse nodes and tokens to build diagnostics, symbols, colors, folding ranges
 * or code lenses. executeCommand lexes a command and dispatches connect, select or render. A
 * connect stores a JDBC connection per editor in connectedEditors and a key in connections, which
 * query, hover, completion and documentColor read later.
 */
package oracle.dbtools.lsp;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import oracle.dbtools.app.CompletionList;
import oracle.dbtools.app.Format;
import oracle.dbtools.app.SqlCompleter;
import oracle.dbtools.lsp.features.CodeLens;
import oracle.dbtools.lsp.features.Color;
import oracle.dbtools.lsp.features.ColorInformation;
import oracle.dbtools.lsp.features.ColorPresentation;
import oracle.dbtools.lsp.features.Diagnostic;
import oracle.dbtools.lsp.features.DocumentSymbol;
import oracle.dbtools.lsp.features.FoldingRange;
import oracle.dbtools.lsp.features.Position;
import oracle.dbtools.lsp.features.Range;
import oracle.dbtools.lsp.features.SymbolInformation;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Token;
import oracle.dbtools.parser.json.NamedValue;
import oracle.dbtools.parser.json.ResponseError;
import oracle.dbtools.parser.json.Util;
import oracle.dbtools.parser.plsql.SyntaxError;
import oracle.dbtools.util.Service;

public class LanguageServer {

    public String initialize(NamedValue param) {
        // The reply is a fixed JSON string, whatever the client sends. textDocumentSync 1 asks for
        // the full text on each change, which is why didChangeTextDocument reads only the first
        // content change.
        return "{\"capabilities\": { \"completionProvider\": {\"triggerCharacters\":[\".\"],\"hoverProvider\":true} , \"codeLensProvider\": {\"resolveProvider\":true}  ,"
            +
            "\"dynamicRegistration\": true  ,"
            +
            "\"hoverProvider\" : true  ,"
            +
            "\"documentFormattingProvider\": true  ,"
            +
            "\"foldingRangeProvider\": true  ,"
            +
            "\"hasDiagnosticRelatedInformationCapability\": true , \"hasConfigurationCapability\": true  ,"
            +
            "\"colorProvider\": true  ,  \"textDocumentSync\": 1   ,  \"executeCommandProvider\": {\"commands\":[\"workspace/executeCommand\",\"run-command\"]}  } }";
    }

    public void initialized() {
        // no-op
    }

    public void shutdown() {
        throw new RuntimeException("VT: shutdown");
    }

    public void didChangeConfiguration(NamedValue param) {
        throw new AssertionError("Unimplemented");
    }



    /**
     * Keyed by document URI exactly as the request gives it. Entries are made only in
     * didOpenTextDocument, so a document must be opened before any other handler looks up its
     * parser.
     */
    HashMap<String, BackgroundParser> parsers = new HashMap<String, BackgroundParser>();


    /**
     * URI named by the most recent request. connect and query act on this editor, so they depend
     * on which request came before them.
     */
    String lastUrl = null;



    /**
     * Live JDBC connection per document URI, replaced on each successful connect for that editor.
     */
    HashMap<String, Connection> connectedEditors = new HashMap<String, Connection>();
    /**
     * Keys built by connectionString. documentColor checks a CONNECT line against them to pick its
     * color.
     */
    Set<String> connections = new HashSet<String>();
    /**
     * Looked up per URI in completion; a miss builds a completer for that request alone.
     */
    HashMap<String, SqlCompleter> completers = new HashMap<String, SqlCompleter>();

    /**
     * Check syntax
     */

    public PublishDiagnosticsParams didOpenTextDocument(NamedValue param) {
        NamedValue doc = param.child("\"textDocument\"");
        NamedValue uri = doc.child("\"uri\"");
        lastUrl = uri.atomic;
        NamedValue text = doc.child("\"text\"");
        String input = Util.cleanText(text.atomic);
        // Opening a URI again replaces its parser and the text it held.
        parsers.put(uri.atomic, new BackgroundParser(input));
        // Diagnostics are computed at once, so the open itself returns them.
        return checkErrors(lastUrl);
    }

    public PublishDiagnosticsParams didChangeTextDocument(NamedValue param) {
        NamedValue doc = param.child("\"textDocument\"");
        NamedValue contentChanges = param.child("\"contentChanges\"");
        // Only the first change is read; with full sync its text is the whole new document.
        NamedValue text = contentChanges.firstChild().child("\"text\"");
        NamedValue uri = doc.child("\"uri\"");
        lastUrl = uri.atomic;
        String input = Util.cleanText(text.atomic);

        // The parser must already exist from didOpenTextDocument; the new text goes to that same
        // parser.
        BackgroundParser parser = parsers.get(lastUrl);
        parser.updateText(input);
        return checkErrors(lastUrl);
    }

    private PublishDiagnosticsParams checkErrors(String url) {
        BackgroundParser parser = parsers.get(url);
        // Blocks until the parser is done. If waiting fails, null is returned and no diagnostics
        // are sent.
        boolean done = parser.waitForParsingFinish();
        if (!done) return null;

        // Checks the text against the start symbol "sql_statements", reusing the parser's tokens,
        // Earley parser and matrix rather than parsing again.
        SyntaxError err = SyntaxError.checkSyntax(parser.text, new String[] {
                "sql_statements"
        }, parser.src, parser.earley, parser.matrix);
        if (err != null) {
            // Only one error is reported, as a three-character range from its offset; an error at
            // offset 10 covers characters 10 to 13 on its line.
            Position start = new Position(err.line, err.offset);
            Position end = new Position(err.line, err.offset + 3);
            return new PublishDiagnosticsParams(url, new Diagnostic(new Range(start, end), err
                    .getDetailedMessage()));
        }
        // An empty array tells the client to clear earlier diagnostics for this URI.
        return new PublishDiagnosticsParams(url, new Diagnostic[0]);
    }

    public void willSaveTextDocument(NamedValue param) {
        throw new AssertionError("Unimplemented");
    }

    public String willSaveWaitUntilTextDocument(NamedValue param) {
        throw new AssertionError("Unimplemented");
    }

    public void didSaveTextDocument(NamedValue param) {
        throw new AssertionError("Unimplemented");
    }

    public void didCloseTextDocument(NamedValue param) {
        throw new AssertionError("Unimplemented");
    }

    public void didChangeWatchedFiles(NamedValue param) {
        throw new AssertionError("Unimplemented");
    }

    public CompletionList completion(NamedValue param) throws SQLException {
        NamedValue doc = param.child("\"textDocument\"");
        NamedValue uri = doc.child("\"uri\"");
        lastUrl = uri.atomic;

        // Uses the cached completer if there is one; otherwise a new one is built with the
        // editor's connection, which may be null.
        SqlCompleter completer = completers.get(lastUrl);
        if (completer == null) {
            Connection conn = connectedEditors.get(lastUrl);
            completer = new SqlCompleter(conn);
        }
        // If the completer has no connection but the editor has connected since, a completer with
        // that connection is used instead.
        if (completer.getConnection() == null) {
            Connection conn = connectedEditors.get(lastUrl);
            if (conn != null) {
                completer = new SqlCompleter(conn);
            }
        }
        if (completer != null) {
            BackgroundParser parser = parsers.get(uri.atomic);
            String input = parser.text;
            NamedValue position = param.child("\"position\"");
            int line = Integer.parseInt(position.child("\"line\"").atomic);
            int character = Integer.parseInt(position.child("\"character\"").atomic);
            int pos = Service.lineNo2CharPos(input, (line + 1)) + character;
            return completer.complete(input, pos);
        }
        return new CompletionList();
    }

    public String resolveCompletionItem(NamedValue param) {
        throw new AssertionError("Unimplemented");
    }

    public String hover(NamedValue param) {
        NamedValue doc = param.child("\"textDocument\"");
        NamedValue uri = doc.child("\"uri\"");
        lastUrl = uri.atomic;
        BackgroundParser parser = parsers.get(uri.atomic);
        String input = parser.text;
        NamedValue position = param.child("\"position\"");
        int line = Integer.parseInt(position.child("\"line\"").atomic);
        int character = Integer.parseInt(position.child("\"character\"").atomic);
        int offset = Service.lineNo2CharPos(input, (line + 1)) + character;

        // While parsing is still running, the JSON null is returned, meaning no hover.
        if (parser.isParsing()) return "null";
        for (ParseNode p = parser.root; p != null; p = p.next()) {
            // The node's span runs from the begin of its first token (from) to the end of its last
            // token (to - 1), with both ends inclusive. The first covering node that holds CONNECT
            // decides the answer.
            if ((offset >= parser.src.get(p.from).begin) && parser.src.get(p.to - 1).end >= offset) {
                if (p.contains("CONNECT")) {
                    Connection conn = connectedEditors.get(lastUrl);
                    return "{\"contents\":\"" + (conn == null?"Not Connected":"Connected") + "\"}";
                }
            }
        }
        return "null";
    }

    public String signatureHelp(NamedValue param) {
        throw new AssertionError("Unimplemented");
    }

    public String gotoDefinition(NamedValue param) {
        return "gotoDefinition ... Unimplemented";
    }

    public String findReferences(NamedValue param) {
        throw new AssertionError("Unimplemented");
    }

    public DocumentSymbol[] documentSymbol(NamedValue param) {
        NamedValue doc = param.child("\"textDocument\"");
        NamedValue uri = doc.child("\"uri\"");
        lastUrl = uri.atomic;
        BackgroundParser parser = parsers.get(uri.atomic);
        boolean done = parser.waitForParsingFinish();
        // An empty array is returned if the parse wait fails.
        if (!done) return new DocumentSymbol[0];

        Set<DocumentSymbol> ret = new HashSet<DocumentSymbol>();
        for (ParseNode p = parser.root; p != null; p = p.next()) {
            // Only nodes that span a single token are turned into symbols.
            if ((p.from + 1) >= p.to) {
                int pos = parser.src.get(p.from).begin;
                int line = Service.charPos2LineNo(parser.text, pos);
                int lineStart = Service.lineNo2CharPos(parser.text, line);
                // Line and column are made zero-based from the one-based line number and that
                // line's start offset, so the range covers exactly that token.
                Position start = new Position((line - 1), pos - lineStart);
                Position end = new Position((line - 1), parser.src.get(p.from).end - lineStart);
                Range range = new Range(start, end);
                // string constant
                if (p.content(0).startsWith("'")) {
                    // A quoted literal whose first character after the quote is a letter or digit
                    // gets kind 8; any other literal gets kind 25.
                    if (Character.isLetterOrDigit(p.content(0).charAt(1)))
                        ret.add(new DocumentSymbol(parser.src.get(p.from).content, range,
                                8));
                    else ret.add(new DocumentSymbol(parser.src.get(p.from).content, range,
                            25));
                }
                // identifier
                if (p.contains("identifier")) {
                    // Identifiers get kind 13. A node that is both a literal and an identifier
                    // adds two symbols.
                    ret.add(new DocumentSymbol(parser.src.get(p.from).content, range,
                            13));
                }
            }
        }
        for (LexerToken t : parser.allSrc) {
            if ((t.type == Token.COMMENT) || (t.type == Token.LINE_COMMENT)) {
                int pos = t.begin;
                int line = Service.charPos2LineNo(parser.text, pos);
                int lineStart = Service.lineNo2CharPos(parser.text, line);
                Position start = new Position(line - 1, pos - 1 - lineStart);
                Position end = new Position(line - 1, t.end - 1 - lineStart);
                Range r = new Range(start, end);
            }
        }

        return ret.toArray(new DocumentSymbol[0]);
    }

    public SymbolInformation[] workspaceSymbols(NamedValue param) {
        throw new AssertionError("Unimplemented");
    }

    public String codeAction(NamedValue param) {
        throw new AssertionError("Unimplemented");
    }

    public CodeLens[] codeLens(NamedValue param) {
        NamedValue doc = param.child("\"textDocument\"");
        NamedValue uri = doc.child("\"uri\"");
        lastUrl = uri.atomic;
        BackgroundParser parser = parsers.get(uri.atomic);

        boolean done = parser.waitForParsingFinish();
        if (!done) return new CodeLens[0];

        // Code lenses come from a second stage that is awaited only after parsing ends. If either
        // wait fails, the result is an empty array.
        done = parser.waitForArboriFinish();
        if (!done) return new CodeLens[0];

        // Returns the parser's own array, as the second stage left it.
        return parser.codeLens;
    }

    public CodeLens resolveCodeLens(NamedValue param) {
        throw new AssertionError("Unimplemented");
    }

    public String prepareRename(NamedValue param) {
        throw new AssertionError("Unimplemented");
    }

    public String rename(NamedValue param) {
        throw new AssertionError("Unimplemented");
    }

    public void didChangeWorkspaceFolders(NamedValue param) {
        throw new AssertionError("Unimplemented");
    }

    public String formatting(NamedValue param) throws IOException {
        NamedValue doc = param.child("\"textDocument\"");
        NamedValue uri = doc.child("\"uri\"");
        lastUrl = uri.atomic;
        BackgroundParser parser = parsers.get(uri.atomic);
        String input = parser.text;
        // The whole text is formatted at once; the request's range and options are not read.
        String formatted = new Format().format(input);
        // Counted on the unformatted input, since the edit replaces the old text.
        int lastLine = Service.charPos2LineNo(input, input.length());
        String result = Util.sugarcoatText(formatted);
        // A single edit replaces the document from (0,0) down to the document's line count.
        // The text passes through sugarcoatText because it goes into a JSON string literal.
        return "[{\"range\":{\"start\":{\"line\":0,\"character\":0},\"end\":{\"line\":" + lastLine +
                ",\"character\":0}}, \"newText\":\"" + result + "\"}]";
    }

    public ColorInformation[] documentColor(NamedValue param) {
        NamedValue doc = param.child("\"textDocument\"");
        NamedValue uri = doc.child("\"uri\"");
        lastUrl = uri.atomic;
        BackgroundParser parser = parsers.get(uri.atomic);
        boolean done = parser.waitForParsingFinish();
        if (!done) return new ColorInformation[0];

        Set<ColorInformation> ret = new HashSet<ColorInformation>();

        for (ParseNode p = parser.root; p != null; p = p.next()) {
            // Every node gets a one-character range at its first token, but it is used only for
            // CONNECT nodes.
            int pos = parser.src.get(p.from).begin;
            int line = Service.charPos2LineNo(parser.text, pos);
            int lineStart = Service.lineNo2CharPos(parser.text, line);
            Position start = new Position(line - 1, pos - lineStart);
            Position end = new Position(line - 1, pos - lineStart + 1);
            Range range = new Range(start, end);
            if (p.contains("CONNECT")) {
                // Token 0 is the keyword, and tokens 1, 3 and 5 are read as user, password and
                // connect string, the same positions connect uses. Fewer than six tokens means no
                // color.
                List<LexerToken> command = parser.src.subList(p.from, p.to);
                if (command.size() >= 6) {
                    String user = command.get(1).content;
                    String pwd = command.get(3).content;
                    String conn = command.get(5).content.trim();
                    boolean isConnected =
                            connections.contains(connectionString(user, pwd, conn, lastUrl));
                    ret.add(new ColorInformation(range, isConnected?Color.connected:Color.disconnected));
                }
            }
        }
        return ret.toArray(new ColorInformation[0]);
    }

    public Jsonable[] colorPresentation(NamedValue params) {
        // One fixed presentation, "(+)", is offered for any color and any request.
        return new ColorPresentation[] {
                new ColorPresentation("(+)")
        };
    }

    public FoldingRange[] foldingRange(NamedValue param) {
        NamedValue doc = param.child("\"textDocument\"");
        NamedValue uri = doc.child("\"uri\"");
        lastUrl = uri.atomic;
        BackgroundParser parser = parsers.get(uri.atomic);

        boolean done = parser.waitForParsingFinish();
        if (!done) return new FoldingRange[0];

        Set<FoldingRange> ret = new HashSet<FoldingRange>();
        for (ParseNode p = parser.root; p != null; p = p.next()) {
            // Statements and query blocks can fold; nested nodes each add their own range.
            if (p.contains("query_block") || p.contains("stmt") || p.contains("sql_statement")) {
                List<LexerToken> src = parser.src;
                if (src == null) {
                    break;
                }

                int lineBegin = Service.charPos2LineNo(parser.text, src.get(p.from).begin);
                int lineEnd = Service.charPos2LineNo(parser.text, src.get(p.to - 1).end);
                if ((lineBegin + 2) < lineEnd) {
                    // One-based line numbers become the protocol's zero-based lines.
                    ret.add(new FoldingRange(lineBegin - 1, lineEnd - 1));
                }
            }
        }
        return ret.toArray(new FoldingRange[0]);
    }

    public String documentLink(NamedValue param) {
        throw new AssertionError("Unimplemented");
    }

    public void doAsyncWork() {
        // no-op
    }

    public Object executeCommand(NamedValue params) {
        NamedValue args = params.child("\"arguments\"");
        // The first argument holds the command text.
        NamedValue cmd = args.firstChild();
        String command = Util.cleanText(cmd.atomic);

        // The first lexed token picks the action, case-insensitively.
        List<LexerToken> src = LexerToken.parse(command);
        if ("connect".equalsIgnoreCase(src.get(0).content)) {
            // A connect needs at least six tokens; a shorter one falls through and returns null.
            if (5 < src.size()) {
                return connect(src);
            }
        }
        if ("select".equalsIgnoreCase(src.get(0).content)) {
            // The full text, not the tokens, goes to query.
            return query(command);
        }
        if ("render".equalsIgnoreCase(src.get(0).content)) {
            return switchMode(src);
        }
        return null;
    }

    private Object connect(List<LexerToken> src) {
        String user = src.get(1).content;
        String pwd = src.get(3).content;
        String conn = src.get(5).content.trim();
        // Strips the first and last character of a quoted connect string before it is used as a
        // JDBC URL.
        if (conn.startsWith("\"")) {
            conn = conn.substring(1, conn.length() - 1);
        }

        // The editor's previous connection is closed before the new one is opened.
        Connection connection = connectedEditors.get(lastUrl);
        try {
            if ((connection != null) && !connection.isClosed()) {
                connection.close();
            }
            // The closed connection's key goes too, so its CONNECT line is no longer marked.
            connections.removeIf(key -> key.endsWith('#' + lastUrl));

            // DriverManager picks the driver that accepts this URL.
            connection = DriverManager.getConnection(conn, user, pwd);
            connectedEditors.put(lastUrl, connection);
            connections.add(connectionString(user, pwd, conn, lastUrl));
        } catch (SQLException e) {
            LSP.LOG.log(Level.SEVERE, e.getMessage(), e);
            LSP.LOG.log(Level.SEVERE, "user=" + user, e);
            // On failure a JSON-RPC error with code -32603 is returned. By then the earlier
            // connection is already closed and its key removed.
            return new ResponseError(-32603, e.getMessage(), conn);
        }
        // The reply text is passed through sugarcoatText, as other text returned to the client is.
        return Util.sugarcoatText("/* Connected: " + user + "@" + conn + "*/ \n\n- tables: \n\n" +
                "- views: \n\n");
    }

    /**
     * Query results are rendered as CSV until a render command picks another renderer.
     */
    GridRenderer renderer = new CsvRenderer();

    private ResponseError switchMode(List<LexerToken> src) {
        // Token 1 names the mode. The renderer applies to every later query, whichever editor
        // sends it.
        String mode = src.get(1).content;
        renderer = GridRenderer.factory(mode);
        return null;
    }

    /**
     * Needs an earlier successful connect for the current editor; without one it answers an error.
     */
    private Object query(String sql) {
        Connection conn = connectedEditors.get(lastUrl);
        if (conn == null) {
            return new ResponseError(-32603, "Not Connected", sql);
        }
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);

            // The result set goes through the current renderer, and the text is then escaped for
            // the JSON reply.
            return Util.sugarcoatText(renderer.render(rs));
        } catch (SQLException e) {
            LSP.LOG.log(Level.SEVERE, e.getMessage(), e);
            return new ResponseError(-32603, e.getMessage(), conn);
        } finally {
            // The result set and then the statement are closed, with close failures ignored. The
            // connection stays open for later queries.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    //ignore
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    //ignore
                }
            }
        }
    }

    private String connectionString(String user, String pwd, String conn, String editorURL) {
        if (conn.startsWith("\"")) {
            conn = conn.substring(1, conn.length() - 1);
        }
        return user.toLowerCase() + '/' + pwd.toLowerCase() + '@' + conn.toLowerCase() + '#' +
                editorURL;
    }

}
