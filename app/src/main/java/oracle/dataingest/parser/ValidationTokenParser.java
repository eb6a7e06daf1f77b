/*
 * Scans the filter left to right, skipping whitespace and trying each token in turn as a quoted
 * literal or name, a number, a word, or an operator. It tracks parenthesis depth as it goes and
 * returns a ValidationResult at the first failure, or VALID when the end is reached with depth
 * zero. Column checks compare against the enquoted names given to the constructor.
 */
package oracle.dataingest.parser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks a user's WHERE clause (a leading WHERE is optional) before it is put into SQL: it may
 * hold only columns of the table, text and number literals, operators, parentheses, commas and
 * the condition keywords and SQL functions listed here. The first token that is none of these
 * is reported.
 */
public class ValidationTokenParser {

  public static final int VALID = 0;
  /** A token that is not a column, literal, operator, condition keyword or listed function. */
  public static final int INVALID_TOKEN = 1;
  /** An unterminated literal or quoted name, or unbalanced parentheses. */
  public static final int UNBALANCED = 2;

  /**
   * Words are upper-cased before lookup, so case does not matter; DATE and TIMESTAMP pass as
   * keywords, and the literal that follows them is scanned as its own token.
   */
  private static final Set<String> KEYWORDS = words("AND OR NOT IN IS NULL LIKE BETWEEN ESCAPE CASE WHEN THEN ELSE END"
      + " DATE TIMESTAMP SYSDATE SYSTIMESTAMP CURRENT_DATE CURRENT_TIMESTAMP");
  private static final Set<String> FUNCTIONS = words("UPPER LOWER INITCAP SUBSTR INSTR LENGTH TRIM LTRIM RTRIM LPAD RPAD"
      + " REPLACE CONCAT NVL NVL2 COALESCE NULLIF DECODE ABS CEIL FLOOR ROUND TRUNC MOD SIGN POWER SQRT GREATEST LEAST"
      + " TO_CHAR TO_DATE TO_NUMBER TO_TIMESTAMP ADD_MONTHS MONTHS_BETWEEN LAST_DAY REGEXP_LIKE REGEXP_SUBSTR REGEXP_INSTR");
  /**
   * Accepts forms such as 12, 12., .5, 1.5e-3 and 2f; a sign is not part of the number and is
   * scanned as an operator.
   */
  private static final Pattern NUMBER = Pattern.compile("(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?[fFdD]?");
  private static final Pattern WORD = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]*");
  /**
   * The two-character operators come before the single characters, so <= is taken whole rather
   * than as < followed by =.
   */
  private static final Pattern OPERATOR = Pattern.compile("<>|!=|\\^=|<=|>=|\\|\\||[=<>+\\-*/(),]");

  private final String filter;
  private final List<String> columnNames;

  /**
   * @param columnNames the table's column names, enquoted
   */
  public ValidationTokenParser(String filter, List<String> columnNames) {
    this.filter = filter == null ? "" : filter;
    this.columnNames = columnNames;
  }

  public ValidationResult validate() {
    String s = filter;
    int depth = 0;
    int i = 0;
    // Only the very first token may be WHERE; a WHERE later in the clause is checked like any
    // other word.
    boolean first = true;
    while (i < s.length()) {
      char c = s.charAt(i);
      if (Character.isWhitespace(c)) {
        i++;
        continue;
      }
      int start = i;
      Matcher m;
      if (c == '\'' || c == '"') {
        i = s.indexOf(c, i + 1);
        // A doubled quote is an escaped quote, so the search skips past it; for 'a''b' the first
        // quote found is at 2, the one at 3 doubles it, and the search from 4 finds the closing
        // quote at 5.
        while (i > 0 && i + 1 < s.length() && s.charAt(i + 1) == c) {
          i = s.indexOf(c, i + 2);
        }
        // A -1 from indexOf stops the loop above and is reported here, together with the rest of
        // the text.
        if (i < 0) {
          return new ValidationResult(UNBALANCED, s.substring(start), "Unterminated " + (c == '"' ? "name" : "literal"));
        }
        i++;
        // A quoted name must match an enquoted column name exactly, case included.
        if (c == '"' && !columnNames.contains(s.substring(start, i))) {
          return new ValidationResult(INVALID_TOKEN, s.substring(start, i), "Not a column of the table");
        }
      } else if ((m = NUMBER.matcher(s).region(i, s.length())).lookingAt()) {
        i = m.end();
      } else if ((m = WORD.matcher(s).region(i, s.length())).lookingAt()) {
        i = m.end();
        String word = m.group().toUpperCase();
        // A function name counts only when the next non-space character is (, so ROUND (x) passes
        // but ROUND on its own is rejected unless it is a column.
        boolean function = FUNCTIONS.contains(word) && s.substring(i).trim().startsWith("(");
        // N directly before a quote starts a national literal such as N'abc'; the literal itself
        // is scanned as the next token.
        boolean literalPrefix = word.equals("N") && i < s.length() && s.charAt(i) == '\'';
        // An unquoted word is wrapped in quotes to compare with the enquoted column names, so
        // salary matches "SALARY".
        if (!(first && word.equals("WHERE")) && !columnNames.contains("\"" + word + "\"") && !KEYWORDS.contains(word)
            && !function && !literalPrefix) {
          return new ValidationResult(INVALID_TOKEN, m.group(), "Not a column of the table, condition keyword or allowed function");
        }
      } else if (!s.startsWith("--", i) && !s.startsWith("/*", i)
          && (m = OPERATOR.matcher(s).region(i, s.length())).lookingAt()) {
        i = m.end();
        depth += c == '(' ? 1 : c == ')' ? -1 : 0;
        // A closing parenthesis without an open one fails at once; for (a)) depth goes 1, 0, then
        // -1 at the last character.
        if (depth < 0) {
          return new ValidationResult(UNBALANCED, ")", "Unbalanced parentheses");
        }
      } else {
        // A comment opener is reported as its two characters; any other character, such as ; or :,
        // is reported alone.
        String token = s.startsWith("--", i) || s.startsWith("/*", i) ? s.substring(i, i + 2) : String.valueOf(c);
        return new ValidationResult(INVALID_TOKEN, token, "Not allowed in a where clause");
      }
      first = false;
    }
    // A positive depth at the end means an unclosed parenthesis, as in (a = 1.
    return depth == 0 ? new ValidationResult(VALID, "", "") : new ValidationResult(UNBALANCED, "(", "Unbalanced parentheses");
  }

  private static Set<String> words(String words) {
    // Splits on single spaces, so the lists above must separate their words with exactly one
    // space.
    return new HashSet<>(Arrays.asList(words.split(" ")));
  }

  public static class Token {
    private final String value;

    Token(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  public static class ValidationResult {
    private int result;
    private final Token invalidToken;
    private final String injectionResultText;
    /**
     * Empty until a caller sets it; validate never fills it.
     */
    private String validationResultText = "";

    ValidationResult(int result, String invalidToken, String reason) {
      this.result = result;
      this.invalidToken = new Token(invalidToken);
      // For a failure this reads, for example, Not a column of the table: "X"; for VALID it stays
      // empty.
      this.injectionResultText = result == VALID ? "" : reason + ": " + invalidToken;
    }

    public int getResult() {
      return result;
    }

    public void setResult(int result) {
      this.result = result;
    }

    /** The first invalid token; empty when the clause is valid. */
    public Token getInvalidToken() {
      return invalidToken;
    }

    public String getInjectionResultText() {
      return injectionResultText;
    }

    public String getValidationResultText() {
      return validationResultText;
    }

    public void setValidationResultText(String validationResultText) {
      this.validationResultText = validationResultText;
    }
  }
}
