/*
 * Exercises the parsing layer directly: the regression suites over the documented statement files,
 * the lexer's token kinds and offsets, an Earley parse of a dictionary file, where a syntax error
 * is located, and the rewrite that removes empty grammar rules. Each parse follows the same order:
 * lex to tokens, create a Matrix for the parser, parse into it, then read a forest or check syntax
 * from that same matrix.
 */
package oracle.dbtools.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import oracle.dbtools.parser.dictionary.Example;
import oracle.dbtools.parser.plsql.EarleyRegressionTest;
import oracle.dbtools.parser.plsql.SqlEarley;
import oracle.dbtools.parser.plsql.SyntaxError;
import oracle.dbtools.util.Service;

class ParserTest {

  @Test
  void docStatementsParseAsTheirFilesSay() throws Exception {
    EarleyRegressionTest.main(null);
    EarleyRegressionTest.test("doc/doc_sql.test");
    EarleyRegressionTest.test("doc/doc_plsql.test");
  }

  @Test
  void lexerTellsTokenKinds() {
    String text = "x \"Q\",'it''s' .5<= -- line\n/* block */";
    List<LexerToken> all = LexerToken.parse(text, true);
    assertEquals("IDENTIFIER DQUOTED_STRING OPERATION QUOTED_STRING DIGITS OPERATION LINE_COMMENT COMMENT",
        all.stream().map(t -> t.type.name()).collect(Collectors.joining(" ")));
    assertEquals("'it''s'", all.get(3).content);
    // begin and end are character offsets with end exclusive, so the seven characters of 'it''s'
    // run from 6 to 13.
    assertEquals(6, all.get(3).begin);
    assertEquals(13, all.get(3).end);
    // Without the second argument the two comments are left out, leaving six of the eight tokens.
    assertEquals(6, LexerToken.parse(text).size());
  }

  @Test
  void dictionaryGrammarParsesHrDict() throws Exception {
    List<LexerToken> src = LexerToken.parse(Service.readFile("common/src/test/resources/oracle/dbtools/parser/dictionary/hr.dict"));
    Earley earley = Example.dictParser();
    Matrix matrix = new Matrix(earley);
    earley.parse(src, matrix);
    ParseNode root = earley.forest(src, matrix, false);
    assertTrue(root.contains("dictionary"));
    // root.to equal to the token count shows that the parse covered the whole file.
    assertEquals(src.size(), root.to);
  }

  @Test
  void syntaxErrorGivesFirstBadToken() {
    SqlEarley earley = SqlEarley.partialRecognizer();
    String text = "select a from t;\nselect b\n  from u where;";
    List<LexerToken> src = LexerToken.parse(text);
    Matrix matrix = new Matrix(earley);
    earley.parse(src, matrix);
    SyntaxError err = SyntaxError.checkSyntax(text, new String[] {"sql_statements"}, src, earley, matrix);
    // line counts from zero and offset from the start of that line, so 2 and 14 point at the ;
    // after where on the third line.
    assertEquals(2, err.line);
    assertEquals(14, err.offset);
    // The partial recognizer still finds sql_statements in the forest despite the error.
    assertTrue(earley.forest(src, matrix).next().contains("sql_statements"));
    src = LexerToken.parse("select b from u");
    // A new Matrix is needed for the new token list, since each matrix holds one parse.
    earley.parse(src, matrix = new Matrix(earley));
    // Valid input gives null instead of an error.
    assertNull(SyntaxError.checkSyntax("select b from u", new String[] {"sql_statements"}, src, earley, matrix));
  }

  @Test
  void emptyProductionsAreReplaced() {
    Set<RuleTuple> rules = new TreeSet<RuleTuple>(List.of(new RuleTuple("a", new String[] {"'x'", "b"}),
        new RuleTuple("b", new String[0]), new RuleTuple("b", new String[] {"b", "'y'"})));
    RuleTransforms.eliminateEmptyProductions(rules);
    // The empty rule for b is removed, and each rule that used b gains a copy without it: a: 'x' b
    // adds a: 'x', and b: b 'y' adds b: 'y'.
    assertEquals("[a: 'x';, a: 'x' b;, b: 'y';, b: b 'y';]", rules.toString());
  }
}
