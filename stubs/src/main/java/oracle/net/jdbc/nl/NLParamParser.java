// Stand-in for Oracle Net's parameter file parser oracle.net.jdbc.nl.NLParamParser (tnsnames.ora, sqlnet.ora).
package oracle.net.jdbc.nl;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads a parameter file: entries "name[, name...] = value", where the value is one or more
 * parenthesised pairs or an atom up to the end of the line, and # starts a comment.
 */
public class NLParamParser {
    private final Map<String, NVPair> entries = new LinkedHashMap<>();
    private final StringBuilder text = new StringBuilder();
    private int pos;

    public NLParamParser(Reader reader) throws IOException, NLException {
        char[] buffer = new char[4096];
        for (int n; (n = reader.read(buffer)) > 0;) {
            text.append(buffer, 0, n);
        }
        while (skip() < text.length()) {
            int equals = text.indexOf("=", pos);
            if (equals < 0) {
                throw error("'=' expected");
            }
            String[] names = text.substring(pos, equals).split(",");
            pos = equals + 1;
            NVPair value = new NVPair(names[0].trim());
            if (skip() < text.length() && text.charAt(pos) == '(') {
                while (skip() < text.length() && text.charAt(pos) == '(') {
                    value.list.add(pair());
                }
            } else {
                int end = text.indexOf("\n", pos);
                value.atom = text.substring(pos, end < 0 ? text.length() : end).trim();
                pos = end < 0 ? text.length() : end;
            }
            for (String name : names) {
                entries.put(name.trim().toUpperCase(Locale.ROOT), value);
            }
        }
    }

    /** The entries' names, in upper case. */
    public String[] getNLPAllNames() {
        return entries.keySet().toArray(new String[0]);
    }

    /** The entry of that name, whatever its case, or null. */
    public NVPair getNLPListElement(String name) {
        return entries.get(name.toUpperCase(Locale.ROOT));
    }

    /** Reads (name=atom) or (name=(...)...) at pos. */
    private NVPair pair() throws NLException {
        pos++;
        int equals = text.indexOf("=", pos);
        if (equals < 0) {
            throw error("'=' expected");
        }
        NVPair pair = new NVPair(text.substring(pos, equals).trim());
        pos = equals + 1;
        if (skip() < text.length() && text.charAt(pos) == '(') {
            while (skip() < text.length() && text.charAt(pos) == '(') {
                pair.list.add(pair());
            }
        } else {
            int start = pos;
            for (boolean quoted = false; pos < text.length() && (quoted || text.charAt(pos) != ')'); pos++) {
                quoted ^= text.charAt(pos) == '"';
            }
            pair.atom = text.substring(start, pos).trim();
        }
        if (skip() >= text.length() || text.charAt(pos) != ')') {
            throw error("')' expected");
        }
        pos++;
        return pair;
    }

    /** Skips white space and comments; returns the new position. */
    private int skip() {
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (c == '#') {
                int end = text.indexOf("\n", pos);
                pos = end < 0 ? text.length() : end;
            } else if (Character.isWhitespace(c)) {
                pos++;
            } else {
                break;
            }
        }
        return pos;
    }

    private NLException error(String message) {
        return new NLException(message + " at offset " + pos);
    }
}
