/*
 * Turns a rule set into integer tables, then fills and reads a Matrix with them. The constructor
 * numbers every symbol, stores each rule as its head followed by its body, and indexes rules by
 * head; a symbol with no rules is a terminal. parse makes one pass over the tokens, predicting,
 * completing and scanning items into the Matrix columns. forest needs a Matrix that parse filled
 * for the same tokens, and rebuilds nodes by following finished items backwards.
 */
package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Earley parser over a set of rules without empty productions. Terminals are quoted keywords and
 * operators, and the token classes identifier, digits and string_literal. Parsing starts from the
 * symbols that no other rule uses. A partial recognizer starts again after a token it cannot read,
 * so that the parts of a text around a syntax error are still recognized.
 */
public class Earley {
  /**
   * When true, a keyword token must match the quoted grammar text in its exact case; the keywords
   * lookup itself ignores case.
   */
  public boolean isCaseSensitive = true;
  final boolean partial;
  final String[] allSymbols;
  final int[][] rules; // head, then the symbols it derives
  final int[][] byHead; // rule numbers of each symbol
  final List<Integer> top = new ArrayList<Integer>();
  public final Map<String, Integer> keywords = new HashMap<String, Integer>(); // upper case text -> terminal
  // the token classes are the first symbols
  protected int identifier = 0;
  protected int digits = 1;
  protected int string_literal = 2;

  public Earley(Set<RuleTuple> ruleSet, boolean partial) {
    this.partial = partial;
    Map<String, Integer> index = new HashMap<String, Integer>();
    List<String> names = new ArrayList<String>(List.of("identifier", "digits", "string_literal"));
    for (String s : names)
      index.put(s, index.size());
    rules = new int[ruleSet.size()][];
    int r = 0;
    for (RuleTuple t : ruleSet) {
      int[] rule = rules[r++] = new int[t.rhs.length + 1];
      rule[0] = symbol(t.head, index, names);
      for (int i = 0; i < t.rhs.length; i++)
        rule[i + 1] = symbol(t.rhs[i], index, names);
    }
    allSymbols = names.toArray(new String[0]);
    List<List<Integer>> own = new ArrayList<List<Integer>>();
    for (String s : allSymbols) {
      own.add(new ArrayList<Integer>());
      if (s.startsWith("'"))
        keywords.put(s.substring(1, s.length() - 1).toUpperCase(), own.size() - 1);
    }
    Set<Integer> used = new HashSet<Integer>();
    for (r = 0; r < rules.length; r++) {
      own.get(rules[r][0]).add(r);
      for (int i = 1; i < rules[r].length; i++)
        if (rules[r][i] != rules[r][0])
          used.add(rules[r][i]);
    }
    byHead = new int[allSymbols.length][];
    for (int s = 0; s < allSymbols.length; s++) {
      byHead[s] = own.get(s).stream().mapToInt(Integer::intValue).toArray();
      if (byHead[s].length > 0 && !used.contains(s))
        top.add(s);
    }
  }

  private static int symbol(String name, Map<String, Integer> index, List<String> names) {
    return index.computeIfAbsent(name, k -> {
      names.add(k);
      return names.size() - 1;
    });
  }

  /**
   * Packs origin into bits 32 and up, rule into bits 8 to 31 and dot into bits 0 to 7: item(3, 5,
   * 2) is 3<<32 | 0x502. The dot counts body symbols already read, so adding 1 to an item moves
   * its dot one place.
   */
  static long item(int origin, int rule, int dot) {
    return (long) origin << 32 | rule << 8 | dot;
  }

  static int origin(long item) {
    return (int) (item >>> 32);
  }

  static int rule(long item) {
    return (int) item >>> 8;
  }

  static int dot(long item) {
    return (int) item & 0xff;
  }

  /** Whether the token at y is an identifier where the grammar asks for symbol; suspect is the keyword the token spells, if any */
  protected boolean isIdentifier(int y, List<LexerToken> src, int symbol, Integer suspect) {
    return symbol == identifier && src.get(y).type == Token.IDENTIFIER;
  }

  public void parse(List<LexerToken> src, Matrix matrix) {
    int n = src.size();
    for (int y = 0; y <= n; y++) {
      matrix.cols.add(new ArrayList<Long>());
      matrix.seen.add(new HashSet<Long>());
    }
    for (int y = 0; y <= n; y++) {
      List<Long> col = matrix.cols.get(y);
      // Column 0 always gets the start rules. In partial mode so does any later column that
      // nothing scanned into, which restarts recognition just after an unreadable token.
      if (col.isEmpty() && (y == 0 || partial))
        for (int s : top)
          for (int r : byHead[s])
            matrix.add(y, item(y, r, 0));
      // Indexed rather than for-each, because prediction and completion append to this same column
      // while it is walked.
      for (int i = 0; i < col.size(); i++) {
        long item = col.get(i);
        int[] rule = rules[rule(item)];
        int d = dot(item) + 1;
        if (d < rule.length)
          for (int r : byHead[rule[d]])
            matrix.add(y, item(y, r, 0));
        else
          for (int k = 0; k < matrix.cols.get(origin(item)).size(); k++) {
            long waiting = matrix.cols.get(origin(item)).get(k);
            int[] w = rules[rule(waiting)];
            int wd = dot(waiting) + 1;
            if (wd < w.length && w[wd] == rule[0])
              matrix.add(y, waiting + 1);
          }
      }
      if (y == n)
        break;
      LexerToken t = src.get(y);
      Integer suspect = keywords.get(t.content.toUpperCase());
      if (suspect != null && isCaseSensitive && !allSymbols[suspect].equals("'" + t.content + "'"))
        suspect = null;
      for (long item : col) {
        int[] rule = rules[rule(item)];
        int d = dot(item) + 1;
        // Scanning: only a next symbol with no rules is a terminal. digits and string_literal
        // match by token type, a keyword by symbol number, and anything else through isIdentifier.
        if (d < rule.length && byHead[rule[d]].length == 0 && (rule[d] == digits ? t.type == Token.DIGITS
            : rule[d] == string_literal ? t.type == Token.QUOTED_STRING
            : suspect != null && rule[d] == suspect || isIdentifier(y, src, rule[d], suspect)))
          matrix.add(y + 1, item + 1);
      }
      if (matrix.cols.get(y + 1).isEmpty() && matrix.error < 0)
        matrix.error = y;
    }
  }

  public ParseNode forest(List<LexerToken> src, Matrix matrix) {
    return forest(src, matrix, partial);
  }

  /**
   * The parse tree of the tokens from a symbol that spans them all. Otherwise, when partial, a
   * root whose children are the longest recognized parts, left to right; else null.
   */
  public ParseNode forest(List<LexerToken> src, Matrix matrix, boolean partial) {
    int n = src.size();
    if (n == 0)
      return null;
    for (long item : matrix.cols.get(n))
      if (origin(item) == 0 && dot(item) == rules[rule(item)].length - 1 && top.contains(rules[rule(item)][0]))
        return tree(src, matrix, item, n);
    if (!partial)
      return null;
    long[] longest = new long[n];
    int[] ends = new int[n];
    for (int y = 1; y <= n; y++)
      for (long item : matrix.cols.get(y))
        if (dot(item) == rules[rule(item)].length - 1 && y >= ends[origin(item)]) {
          longest[origin(item)] = item;
          ends[origin(item)] = y;
        }
    ParseNode root = new ParseNode(0, n, null, src);
    // Takes parts greedily from the left, jumping past each part's end; a token where no part
    // begins is skipped. For example, ends [3,0,0,5,0] gives parts [0,3) and [3,5).
    for (int x = 0; x < n;)
      if (ends[x] > 0) {
        root.add(tree(src, matrix, longest[x], ends[x]));
        x = ends[x];
      } else
        x++;
    return root;
  }

  private ParseNode tree(List<LexerToken> src, Matrix matrix, long item, int to) {
    int r = rule(item);
    int from = origin(item);
    int[] rule = rules[r];
    ParseNode node = new ParseNode(from, to, allSymbols[rule[0]], src);
    ParseNode[] children = new ParseNode[rule.length - 1];
    // Rebuilds the children right to left from the item's end, each step moving y back to where
    // that child began.
    for (int d = rule.length - 1, y = to; d > 0; d--) {
      int s = rule[d];
      if (byHead[s].length == 0) {
        children[d - 1] = new ParseNode(y - 1, y, allSymbols[s], src);
        y--;
        continue;
      }
      for (long c : matrix.cols.get(y)) {
        int k = origin(c);
        int[] cr = rules[rule(c)];
        // A child fits when it is a finished item for s ending at y whose start k lets the
        // parent's earlier symbols span from to k. The first child must start at from. The first
        // fit in column order is taken.
        if (cr[0] == s && dot(c) == cr.length - 1 && k >= from
            && (d == 1 ? k == from : k > from && matrix.contains(k, item(from, r, d - 1)))) {
          children[d - 1] = tree(src, matrix, c, y);
          y = k;
          break;
        }
      }
    }
    // Unit rules are folded: a node with one child takes over that child's symbols and children
    // instead of holding it.
    if (children.length == 1) {
      node.symbols.addAll(children[0].symbols);
      for (ParseNode c : children[0].children)
        node.add(c);
    } else
      for (ParseNode c : children)
        node.add(c);
    return node;
  }
}
