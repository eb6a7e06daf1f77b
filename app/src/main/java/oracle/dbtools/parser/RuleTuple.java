package oracle.dbtools.parser;

import java.util.Arrays;

/** A grammar rule: head symbol and the symbols it derives, terminals written in quotes */
public class RuleTuple implements Comparable<RuleTuple> {
  public final String head;
  public final String[] rhs;

  public RuleTuple(String head, String[] rhs) {
    this.head = head;
    this.rhs = rhs;
  }

  @Override
  public int compareTo(RuleTuple o) {
    int c = head.compareTo(o.head);
    return c != 0 ? c : Arrays.compare(rhs, o.rhs);
  }

  @Override
  public String toString() {
    return head + ": " + String.join(" ", rhs) + ";";
  }
}
