/*
 * Parses one SQL text with an Earley recognizer and runs a compiled Arbori program over the
 * result. Tokens, the parse matrix, the tree and the code-lens array are kept as public shared
 * state. The constructor parses once, then starts a thread that polls every 100 ms and reparses
 * whenever src is null; updateText nulls these fields so the thread picks up the new text. parse,
 * updateText and isParsing are synchronized, so a caller of isParsing waits for a running parse
 * and then sees whether all results are present.
 */
package oracle.dbtools.lsp;

import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

import oracle.dbtools.arbori.Program;
import oracle.dbtools.lsp.features.CodeLens;
import oracle.dbtools.lsp.features.Position;
import oracle.dbtools.lsp.features.Range;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.plsql.SqlEarley;
import oracle.dbtools.util.Service;

// Background parser to do asynchronous parsing in a background of the current session.
// This service is useful to parse incoming source code for analytical purposes.
public class BackgroundParser {
    private static Logger logger = Logger.getLogger(BackgroundParser.class.getName());

    public BackgroundParser(String input) {
        text = input;
        init();
    }

    /**
     * One recognizer per instance, reused for every parse and handed to the Arbori program.
     */
    SqlEarley earley = SqlEarley.partialRecognizer();

    public String text = null; // text to be parsed
    public List<LexerToken> src = null; // parser tokens
    public List<LexerToken> allSrc = null; // full list of tokens
    public Matrix matrix = null;
    public ParseNode root = null;
    public Program program = null;
    public CodeLens[] codeLens = null;

    public void initCodeLens(int len) {
        codeLens = new CodeLens[len];
    }

    public void setCodeLens(int index,CodeLens value) {
        codeLens[index] = value;
    }

    //  After calling this method, consumers must call isParsing() to ensure that they are reading the latest view of parsed data.
    public synchronized void updateText(String newText) {
        // Clearing src is the signal for the background thread to re-parse on its next 100 ms
        // poll, so the new text is set first.
        text = newText;
        codeLens = null;
        src = null;
        allSrc = null;
        matrix = null;
        root = null;
    }

    boolean quit = false;
    /**
     * Shared across instances only to number thread names, so the third parser's thread is
     * "Background Parser#2".
     */
    static int cnt = 0;
    int instance;

    private void init() {
        src = null;

        // Parsing before the thread starts means results normally exist right after construction.
        // Failures are printed, not thrown, so the thread still starts.
        try {
            parse();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            instance = cnt++;
            Thread parsingThread = new Thread("Background Parser#"+instance) {

                @Override
                public void run() {
                    quit = false;

                    while (!quit) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {}

                        // A non-null src means the current text is already parsed. After
                        // updateText, or while text is null, src stays null and every poll calls
                        // parse.
                        if (src != null)
                            continue;

                        try {
                            parse();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

            parsingThread.start();

        } catch (IllegalThreadStateException e) {}
    }

    /**
     * Any of these three results still null counts as parsing; src and codeLens are not checked.
     */
    public synchronized boolean isParsing() {
        return allSrc == null ||  matrix == null || root == null;
    }

    /**
     * Polls up to 20 times at 100 ms, so it gives up after about two seconds and returns false.
     */
    public boolean waitForParsingFinish() {
        for (int i=0;i<20;i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {}
            if (!isParsing())
                return true;
        }
        return false;
    }

    public boolean waitForArboriFinish() {
        for (int i=0;i<20;i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {}
            // Completion is signalled only by codeLens becoming non-null, which updateText and a
            // null-text parse undo.
            if (codeLens != null)
                return true;
        }
        return false;
    }

    public synchronized void parse() {
        if (text == null) {
            src = null;
            allSrc = null;
            matrix = null;
            root = null;
            codeLens = null;
            return;
        }

        // There are two token lists: allSrc comes from the lexer call with the true flag, and src
        // from the plain call that the recognizer and nodeRange use.
        allSrc = LexerToken.parse(text, true);
        src = LexerToken.parse(text);
        matrix = new Matrix(earley);

        earley.parse(src, matrix);

        root = earley.forest(src, matrix);

        Parsed target = new Parsed(text, src, root);

        // The Arbori program is compiled once from the codeLens.arbori resource and kept. If
        // reading fails, it stays null and the next parse retries.
        if (program == null) {
            program = new Program(earley, this) {
            };

            try {
                String prg = Service.readFile(LSP.class, "codeLens.arbori");
                program.compile(prg);
            } catch (IOException e) {
                e.printStackTrace();
                program = null;
                return;
            }
        }

        program.eval(target,  this);
    }

    public Range nodeRange(ParseNode node) {
        // The node covers tokens from `from` up to but excluding `to`, so the start is the first
        // token's begin offset and the end is the last token's end offset. Each becomes line minus
        // one and a column relative to that line's start.
        int pos = src.get(node.from).begin;
        int line = Service.charPos2LineNo(text, pos);
        int lineStart = Service.lineNo2CharPos(text, line);
        Position start = new Position(line-1, pos - lineStart);

        pos = src.get(node.to-1).end;

        line = Service.charPos2LineNo(text, pos);
        lineStart = Service.lineNo2CharPos(text, line);
        Position end = new Position(line-1, pos - lineStart);

        return new Range(start, end);
    }
}
