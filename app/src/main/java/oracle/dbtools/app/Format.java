package oracle.dbtools.app;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Token;
import oracle.dbtools.parser.plsql.SqlEarley;

/**
 * Formats SQL and PL/SQL text token by token. The SQL grammar's keywords are written in upper
 * case, other names as the option "idCase" says (as written when it is not set). Tokens are
 * separated by one space, with none before , ; ) . % or a name's (, and none after ( . : %. Each
 * statement, each clause keyword and the parts of a block (DECLARE, BEGIN, EXCEPTION, END) start a
 * line; a line is indented by two spaces for each open parenthesis and block.
 */
public class Format {

    public enum Case {
        UPPER, LOWER
    }

    static final Set<String> CLAUSES = Set.of("SELECT", "FROM", "WHERE", "GROUP", "HAVING", "ORDER", "UNION",
            "INTERSECT", "MINUS", "VALUES", "SET");

    private Case idCase = null;

    public void setOptions(Map<String, Object> options) {
        idCase = (Case) options.get("idCase");
    }

    public String format(String input) {
        Map<String, Integer> keywords = SqlEarley.partialRecognizer().keywords;
        StringBuilder ret = new StringBuilder();
        Deque<String> blocks = new ArrayDeque<String>();
        int depth = 0;
        boolean line = false; // the next token starts a line
        String prev = "";
        boolean prevName = false;
        for (LexerToken t : LexerToken.parse(input, true)) {
            String s = t.content;
            String upper = s.toUpperCase();
            boolean keyword = t.type == Token.IDENTIFIER && keywords.containsKey(upper);
            if (keyword) {
                s = upper;
            } else if (t.type == Token.IDENTIFIER && idCase != null) {
                s = idCase == Case.UPPER ? upper : s.toLowerCase();
            }
            boolean opens = false; // the token opens a block's part: the next line is indented
            if (keyword && s.equals("END")) {
                if ("BEGIN".equals(blocks.poll())) {
                    depth--;
                    line = true;
                }
            } else if (keyword && (s.equals("BEGIN") || s.equals("DECLARE"))) {
                if ("DECLARE".equals(blocks.peek())) {
                    blocks.pop();
                    depth--;
                }
                blocks.push(s);
                line = opens = true;
            } else if (keyword && s.equals("EXCEPTION") && "BEGIN".equals(blocks.peek())) {
                depth--;
                line = opens = true;
            } else if (keyword && List.of("IF", "LOOP", "CASE").contains(s) && !prev.equals("END")) {
                blocks.push(s);
            } else if (keyword && CLAUSES.contains(s) || s.equals("/") && prev.equals(";")) {
                line = true;
            } else if (s.equals(")")) {
                depth--;
            }
            if (ret.length() > 0) {
                if (line) {
                    ret.append('\n').append("  ".repeat(Math.max(depth, 0)));
                } else if (!List.of(",", ";", ")", ".", "%").contains(s) && !List.of("(", ".", ":", "%").contains(prev)
                        && !(s.equals("(") && prevName)) {
                    ret.append(' ');
                }
            }
            ret.append(s);
            line = opens || t.type == Token.LINE_COMMENT || s.equals(";") || s.equals("/") && line;
            if (opens || s.equals("(")) {
                depth++;
            }
            prev = s;
            prevName = t.type == Token.IDENTIFIER && !keyword;
        }
        return ret.toString();
    }
}
