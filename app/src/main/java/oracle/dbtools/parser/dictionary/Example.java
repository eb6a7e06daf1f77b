/*
 * Builds a cached parser for dictionary files from a grammar resource and times a sample run over
 * one file. main lexes the input once. parse fills a Matrix from those tokens, and forest then
 * reduces the same tokens and Matrix to a tree.
 */
package oracle.dbtools.parser.dictionary;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.Grammar;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.RuleTransforms;
import oracle.dbtools.parser.RuleTuple;
import oracle.dbtools.parser.Token;
import oracle.dbtools.parser.json.JsonEarley;
import oracle.dbtools.util.Service;

public class Example {
 
  /**
   * Cached parser: the first successful dictParser call sets it, and later calls return it without
   * rereading the grammar.
   */
  static Earley instance = null;
  public static Earley dictParser() throws IOException {
    if (instance != null)
      return instance;
    // use prepared grammar
    Set<RuleTuple> rules = new TreeSet<RuleTuple>();
    String input = Service.readFile(JsonEarley.class, "/oracle/dbtools/parser/dictionary/dictionary.grammar");
    // cfg grammar bnf
    List<LexerToken> src = LexerToken.parse(input);
    ParseNode root = Grammar.parseGrammarFile(src, input);
    Grammar.grammar(root, src, rules);
    RuleTransforms.eliminateEmptyProductions(rules);
    
    instance = new Earley(rules, false) {
      @Override
      protected boolean isIdentifier(int y, List<LexerToken> src, int symbol, Integer suspect) {
        LexerToken token = src.get(y);
        return (symbol == identifier && token.type == Token.IDENTIFIER) 
            || (symbol == identifier && token.type == Token.DQUOTED_STRING);
      }
    };
    // Matching ignores letter case.
    instance.isCaseSensitive = false;
    return instance;
  }
  public static void main(String[] args) throws IOException {
    String input = Service.readFile("common/src/test/resources/oracle/dbtools/parser/dictionary/hr.dict");

    // lex sql
    long t1 = System.nanoTime();
    List<LexerToken> src = LexerToken.parse(input);
    long t2 = System.nanoTime();
    // The nanosecond difference divided by 1000000 gives whole milliseconds, so 2500000 ns prints
    // 2.
    System.out.println("Lex time = " + (t2-t1) / 1000000);
    
    // Parse tokens
    Earley earley = Example.dictParser();
    Matrix matrix = new Matrix(earley);
    t1 = System.nanoTime();
    earley.parse(src, matrix);
    t2 = System.nanoTime();
    System.out.println("parse time = " + (t2-t1) / 1000000);
        
    // reduce to parse tree
    t1 = System.nanoTime();
    ParseNode root = earley.forest(src, matrix, true);
    // The tree is printed only for inputs under 1000 tokens, and that printing time is counted in
    // the reduction timing.
    if (src.size() < 1000)
      root.printTree();
    t2 = System.nanoTime();
    System.out.println("Reduction time = " + (t2-t1) / 1000000);
  
  }
}
