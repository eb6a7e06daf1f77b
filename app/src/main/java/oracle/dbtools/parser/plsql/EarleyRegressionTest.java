package oracle.dbtools.parser.plsql;

import java.util.List;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.util.Service;

/**
 * Runs test files of this package's resources. A file holds statements, each followed by a line
 * "--> ok" when it parses, or "--> error LINE:COLUMN" with the place of its first syntax error,
 * counted from 1 in the lines after the previous "-->" line.
 */
public class EarleyRegressionTest {

  public static void main(String[] args) throws Exception {
    test("regression.test");
  }

  public static void test(String file) throws Exception {
    String input = Service.readFile(EarleyRegressionTest.class, file);
    SqlEarley earley = SqlEarley.partialRecognizer();
    int count = 0;
    int failed = 0;
    StringBuilder text = new StringBuilder();
    for (String line : input.split("\r?\n")) {
      if (!line.startsWith("-->")) {
        text.append(line).append('\n');
        continue;
      }
      count++;
      List<LexerToken> src = LexerToken.parse(text.toString());
      Matrix matrix = new Matrix(earley);
      earley.parse(src, matrix);
      SyntaxError err = SyntaxError.checkSyntax(text.toString(), new String[] {"sql_statements"}, src, earley, matrix);
      String expected = line.substring(3).trim();
      if (!expected.equals(err == null ? "ok" : "error " + (err.line + 1) + ":" + (err.offset + 1))) {
        failed++;
        System.out.println(file + ": expected " + expected + ", got " + (err == null ? "ok" : err.getDetailedMessage()) + " in\n" + text);
      }
      text.setLength(0);
    }
    System.out.println(file + ": " + count + " statements, " + failed + " failed");
    if (failed > 0)
      throw new Exception(file + ": " + failed + " of " + count + " statements do not parse as the file says");
  }
}
