/*
 * Builds one shared case-insensitive SQL recognizer when it is first requested. The sql.grammar
 * resource is tokenized, turned into rules and stripped of empty productions before the Earley
 * base receives them. Later calls return the same instance.
 */
package oracle.dbtools.parser.plsql;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.Grammar;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.RuleTransforms;
import oracle.dbtools.parser.RuleTuple;
import oracle.dbtools.parser.Token;
import oracle.dbtools.util.Service;

/** Case insensitive partial recognizer of SQL over sql.grammar; keywords are no identifiers */
public class SqlEarley extends Earley {
  static SqlEarley instance = null;

  SqlEarley(Set<RuleTuple> rules) {
    super(rules, true);
    isCaseSensitive = false;
  }

  /**
   * Synchronized, so concurrent first calls build the grammar only once. A read failure is
   * rethrown unchecked and leaves instance null, so the next call tries again.
   */
  public static synchronized SqlEarley partialRecognizer() {
    if (instance == null)
      try {
        String input = Service.readFile(SqlEarley.class, "sql.grammar");
        List<LexerToken> src = LexerToken.parse(input);
        Set<RuleTuple> rules = new TreeSet<RuleTuple>();
        Grammar.grammar(Grammar.parseGrammarFile(src, input), src, rules);
        RuleTransforms.eliminateEmptyProductions(rules);
        instance = new SqlEarley(rules);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    return instance;
  }

  @Override
  protected boolean isIdentifier(int y, List<LexerToken> src, int symbol, Integer suspect) {
    Token type = src.get(y).type;
    // A quoted string, number or operator never matches identifier, and no token matches while
    // suspect is non-null.
    return symbol == identifier && suspect == null && (type == Token.IDENTIFIER || type == Token.DQUOTED_STRING);
  }
}
