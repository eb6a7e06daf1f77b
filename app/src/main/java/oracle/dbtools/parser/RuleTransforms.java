package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class RuleTransforms {

  /**
   * Replaces the rules by an equivalent set without empty productions: every rule gets a copy
   * for each way of leaving out symbols that derive the empty string.
   */
  public static void eliminateEmptyProductions(Set<RuleTuple> rules) {
    Set<String> nullable = new HashSet<String>();
    for (boolean more = true; more;) {
      more = false;
      for (RuleTuple t : rules)
        if (nullable.containsAll(Arrays.asList(t.rhs)))
          more |= nullable.add(t.head);
    }
    Set<RuleTuple> ret = new TreeSet<RuleTuple>();
    for (RuleTuple t : rules)
      variants(t, 0, new ArrayList<String>(), nullable, ret);
    rules.clear();
    rules.addAll(ret);
  }

  private static void variants(RuleTuple t, int i, List<String> rhs, Set<String> nullable, Set<RuleTuple> ret) {
    if (i == t.rhs.length) {
      if (!rhs.isEmpty() && !(rhs.size() == 1 && rhs.get(0).equals(t.head)))
        ret.add(new RuleTuple(t.head, rhs.toArray(new String[0])));
      return;
    }
    if (nullable.contains(t.rhs[i]))
      variants(t, i + 1, rhs, nullable, ret);
    rhs.add(t.rhs[i]);
    variants(t, i + 1, rhs, nullable, ret);
    rhs.remove(rhs.size() - 1);
  }
}
