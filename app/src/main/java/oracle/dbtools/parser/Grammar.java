package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import oracle.dbtools.util.Service;

/**
 * Reads grammar files: rules "head: symbol ... | symbol ... ;" where an alternative may be empty,
 * terminals are quoted ('SELECT') and identifier, digits and string_literal stand for those tokens.
 */
public class Grammar {

  /** A "grammar" node with one "rule" node for each rule of the file */
  public static ParseNode parseGrammarFile(List<LexerToken> src, String input) {
    ParseNode root = new ParseNode(0, src.size(), "grammar", src);
    int from = 0;
    for (int i = 0; i < src.size(); i++)
      if (";".equals(src.get(i).content)) {
        if (i < from + 2 || src.get(from).type != Token.IDENTIFIER || !":".equals(src.get(from + 1).content))
          break;
        root.add(new ParseNode(from, i + 1, "rule", src));
        from = i + 1;
      }
    if (from < src.size())
      throw new IllegalArgumentException("Grammar syntax error at line "
          + Service.charPos2LineNo(input, src.get(from).begin) + ": " + src.get(from).content);
    return root;
  }

  /** Adds the rules of a parsed grammar file */
  public static void grammar(ParseNode root, List<LexerToken> src, Set<RuleTuple> rules) {
    for (ParseNode rule : root.children) {
      List<String> rhs = new ArrayList<String>();
      for (int i = rule.from + 2; i < rule.to; i++) {
        String s = src.get(i).content;
        if (s.equals("|") || s.equals(";")) {
          rules.add(new RuleTuple(src.get(rule.from).content, rhs.toArray(new String[0])));
          rhs.clear();
        } else
          rhs.add(s);
      }
    }
  }
}
