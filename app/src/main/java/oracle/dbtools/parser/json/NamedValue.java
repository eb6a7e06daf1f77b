package oracle.dbtools.parser.json;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.parser.LexerToken;

/**
 * A JSON value as a tree. Member names and scalar values keep their text as written, quotes and
 * escapes included: the member "uri" is child("\"uri\""), and its atomic is "\"file:///x\"".
 */
public class NamedValue {
  final String name;
  /** The text of a scalar value; null for objects and arrays */
  public String atomic;
  final List<NamedValue> children = new ArrayList<NamedValue>();

  NamedValue(String name) {
    this.name = name;
  }

  public static NamedValue parse(String json) {
    NamedValue ret = new NamedValue(null);
    ret.read(json, LexerToken.parse(json), 0);
    return ret;
  }

  /** The member of an object by its quoted name, or null */
  public NamedValue child(String name) {
    for (NamedValue c : children)
      if (name.equals(c.name))
        return c;
    return null;
  }

  public NamedValue firstChild() {
    return children.get(0);
  }

  /** Reads the value that starts at token i; returns the index of the token after it */
  private int read(String json, List<LexerToken> src, int i) {
    String open = src.get(i).content;
    if (open.equals("{") || open.equals("[")) {
      String close = open.equals("{") ? "}" : "]";
      for (i++; !src.get(i).content.equals(close);) {
        if (src.get(i).content.equals(",")) {
          i++;
          continue;
        }
        NamedValue c = new NamedValue(close.equals("}") ? src.get(i).content : null);
        children.add(c);
        i = c.read(json, src, c.name == null ? i : i + 2);
      }
      return i + 1;
    }
    // a number such as -1.5e3 is several tokens: the value runs up to the next , } or ]
    int j = i;
    while (j + 1 < src.size() && !List.of(",", "}", "]").contains(src.get(j + 1).content))
      j++;
    atomic = json.substring(src.get(i).begin, src.get(j).end);
    return j + 1;
  }
}
