// Stand-in for the Arbori tree-query program: it runs only rules "name: [node) symbol -> "title" "command";".
package oracle.dbtools.arbori;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.lsp.features.CodeLens;
import oracle.dbtools.lsp.features.Range;
import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;

/**
 * Each rule gives a code lens over every parse node that carries its symbol: titled title, its
 * command runs command with the node's text. eval hands the lenses, in rule and then text order,
 * to the callback object's initCodeLens(count), nodeRange(node) and setCodeLens(index, lens).
 */
public class Program {

    static final Pattern RULE = Pattern.compile("\\s*\\w+\\s*:\\s*\\[node\\)\\s*(\\w+)\\s*->\\s*\"([^\"]*)\"\\s*\"([^\"]*)\"\\s*;\\s*");

    final List<String[]> rules = new ArrayList<String[]>();

    public Program(Earley earley, Object callback) {
    }

    public void compile(String program) throws IOException {
        String text = program.replaceAll("--[^\n]*", "");
        Matcher m = RULE.matcher(text);
        for (int at = 0; at < text.length(); at = m.end()) {
            if (!m.region(at, text.length()).lookingAt()) {
                throw new IOException("Arbori syntax error: " + text.substring(at).trim());
            }
            rules.add(new String[] {m.group(1), m.group(2), m.group(3)});
        }
    }

    public void eval(Parsed target, Object callback) {
        List<ParseNode> nodes = new ArrayList<ParseNode>();
        List<String[]> matched = new ArrayList<String[]>();
        for (String[] rule : rules) {
            for (ParseNode n = target.root; n != null; n = n.next()) {
                if (n.contains(rule[0])) {
                    nodes.add(n);
                    matched.add(rule);
                }
            }
        }
        call(callback, "initCodeLens", nodes.size());
        for (int i = 0; i < nodes.size(); i++) {
            ParseNode n = nodes.get(i);
            String text = target.text.substring(target.src.get(n.from).begin, target.src.get(n.to - 1).end);
            Range range = (Range) call(callback, "nodeRange", n);
            call(callback, "setCodeLens", i, new CodeLens(range, matched.get(i)[1], matched.get(i)[2], text));
        }
    }

    private static Object call(Object target, String name, Object... args) {
        try {
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(name)) {
                    return m.invoke(target, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No callback " + name);
    }
}
