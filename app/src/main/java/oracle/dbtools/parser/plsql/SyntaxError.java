package oracle.dbtools.parser.plsql;

import java.util.List;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.util.Service;

/** The first syntax error of a parsed text: line and offset in it count from 0 */
public class SyntaxError {
  public int line;
  public int offset;
  String message;

  /** Null when one of the root symbols spans the whole text */
  public static SyntaxError checkSyntax(String text, String[] rootSymbols, List<LexerToken> src, SqlEarley earley, Matrix matrix) {
    for (String root : rootSymbols)
      if (matrix.recognized(root))
        return null;
    int y = matrix.error < 0 ? src.size() : matrix.error;
    int pos = y < src.size() ? src.get(y).begin : text.length();
    SyntaxError ret = new SyntaxError();
    ret.line = Service.charPos2LineNo(text, pos) - 1;
    ret.offset = pos - Service.lineNo2CharPos(text, ret.line + 1);
    ret.message = "Syntax error at line " + (ret.line + 1) + ", column " + (ret.offset + 1) + ": "
        + (y < src.size() ? "unexpected " + src.get(y).content : "unexpected end") + ", expected one of "
        + String.join(" ", matrix.expected(y));
    return ret;
  }

  public String getDetailedMessage() {
    return message;
  }
}
