package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a parse tree over tokens [from,to). A node whose only child spans the same tokens is
 * folded into its parent, so one node may carry several symbols.
 */
public class ParseNode {
  public int from;
  public int to;
  final List<String> symbols = new ArrayList<String>();
  final List<ParseNode> children = new ArrayList<ParseNode>();
  ParseNode parent;
  final List<LexerToken> src;

  ParseNode(int from, int to, String symbol, List<LexerToken> src) {
    this.from = from;
    this.to = to;
    this.src = src;
    if (symbol != null)
      symbols.add(symbol);
  }

  void add(ParseNode child) {
    child.parent = this;
    children.add(child);
  }

  public boolean contains(String symbol) {
    return symbols.contains(symbol);
  }

  /** Text of the node's i-th token */
  public String content(int i) {
    return src.get(from + i).content;
  }

  /** The node after this one in a depth first walk of the tree, or null */
  public ParseNode next() {
    if (!children.isEmpty())
      return children.get(0);
    for (ParseNode n = this; n.parent != null; n = n.parent) {
      List<ParseNode> siblings = n.parent.children;
      int i = siblings.indexOf(n) + 1;
      if (i < siblings.size())
        return siblings.get(i);
    }
    return null;
  }

  public void printTree() {
    print("");
  }

  private void print(String indent) {
    System.out.println(indent + "[" + from + "," + to + ") " + String.join(" ", symbols)
        + (to - from == 1 ? "  " + content(0) : ""));
    for (ParseNode child : children)
      child.print(indent + "  ");
  }
}
