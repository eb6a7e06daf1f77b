package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.List;

/** A token of SQL text: its content, kind and [begin,end) character offsets */
public class LexerToken {
  public String content;
  public int begin;
  public int end;
  public Token type;

  LexerToken(String content, int begin, int end, Token type) {
    this.content = content;
    this.begin = begin;
    this.end = end;
    this.type = type;
  }

  static final String[] OPERATIONS = {"<=", ">=", "<>", "!=", ":=", "||", "=>", ".."};

  /** Tokens of the text, comments left out */
  public static List<LexerToken> parse(String text) {
    return parse(text, false);
  }

  /** Tokens of the text; comments and line comments are kept when keepComments is set */
  public static List<LexerToken> parse(String text, boolean keepComments) {
    List<LexerToken> ret = new ArrayList<LexerToken>();
    int n = text.length();
    for (int i = 0, j; i < n; i = j) {
      char c = text.charAt(i);
      j = i + 1;
      Token type = Token.OPERATION;
      if (Character.isWhitespace(c))
        continue;
      if (text.startsWith("--", i)) {
        j = text.indexOf('\n', i);
        j = j < 0 ? n : j;
        type = Token.LINE_COMMENT;
      } else if (text.startsWith("/*", i)) {
        j = text.indexOf("*/", i + 2);
        j = j < 0 ? n : j + 2;
        type = Token.COMMENT;
      } else if (c == '\'' || c == '"') {
        type = c == '"' ? Token.DQUOTED_STRING : Token.QUOTED_STRING;
        for (; j < n; j++) {
          char d = text.charAt(j);
          // '' inside a string and \" inside a double quoted one (as JSON writes it) do not close it
          if (c == '"' && d == '\\' || c == '\'' && text.startsWith("''", j))
            j++;
          else if (d == c)
            break;
        }
        j = Math.min(j + 1, n);
      } else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(text.charAt(i + 1))) {
        type = Token.DIGITS;
        for (boolean dot = c == '.'; j < n; j++) {
          char d = text.charAt(j);
          if (d == '.' && !dot && !text.startsWith("..", j))
            dot = true;
          else if (!Character.isDigit(d))
            break;
        }
      } else if (Character.isLetter(c) || c == '_') {
        type = Token.IDENTIFIER;
        while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || "_$#".indexOf(text.charAt(j)) >= 0))
          j++;
      } else
        for (String op : OPERATIONS)
          if (text.startsWith(op, i))
            j = i + op.length();
      if (keepComments || type != Token.COMMENT && type != Token.LINE_COMMENT)
        ret.add(new LexerToken(text.substring(i, j), i, j, type));
    }
    return ret;
  }
}
