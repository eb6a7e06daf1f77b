package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The chart of an Earley parse: column y holds the items that have read tokens [origin,y).
 * An item is a long: origin in the high half, rule number and dot position in the low half.
 */
public class Matrix {
  final Earley earley;
  final List<List<Long>> cols = new ArrayList<List<Long>>();
  final List<Set<Long>> seen = new ArrayList<Set<Long>>();
  /** The first token that no item could read, or -1 */
  public int error = -1;

  public Matrix(Earley earley) {
    this.earley = earley;
  }

  void add(int y, long item) {
    if (seen.get(y).add(item))
      cols.get(y).add(item);
  }

  boolean contains(int y, long item) {
    return seen.get(y).contains(item);
  }

  /** Whether symbol spans all the tokens */
  public boolean recognized(String symbol) {
    int n = cols.size() - 1;
    for (long item : cols.get(n)) {
      int[] rule = earley.rules[Earley.rule(item)];
      if (Earley.origin(item) == 0 && Earley.dot(item) == rule.length - 1 && earley.allSymbols[rule[0]].equals(symbol))
        return true;
    }
    return false;
  }

  /** The terminals that the items of column y wait for */
  public Set<String> expected(int y) {
    Set<String> ret = new TreeSet<String>();
    for (long item : cols.get(y)) {
      int[] rule = earley.rules[Earley.rule(item)];
      int d = Earley.dot(item) + 1;
      if (d < rule.length && earley.byHead[rule[d]].length == 0)
        ret.add(earley.allSymbols[rule[d]]);
    }
    return ret;
  }
}
