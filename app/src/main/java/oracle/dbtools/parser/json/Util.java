package oracle.dbtools.parser.json;

/** Conversions between JSON string tokens and plain text */
public class Util {

  /** The text of a JSON string token: its quotes taken off and its escapes decoded */
  public static String cleanText(String token) {
    StringBuilder ret = new StringBuilder();
    int n = token.length() - (token.endsWith("\"") ? 1 : 0);
    for (int i = token.startsWith("\"") ? 1 : 0; i < n; i++) {
      char c = token.charAt(i);
      if (c == '\\') {
        c = token.charAt(++i);
        int k = "bfnrt".indexOf(c);
        if (k >= 0)
          c = "\b\f\n\r\t".charAt(k);
        else if (c == 'u') {
          c = (char) Integer.parseInt(token.substring(i + 1, i + 5), 16);
          i += 4;
        }
      }
      ret.append(c);
    }
    return ret.toString();
  }

  /** The text escaped for use inside a JSON string, without the quotes */
  public static String sugarcoatText(String text) {
    StringBuilder ret = new StringBuilder();
    for (char c : text.toCharArray()) {
      int k = "\"\\\b\f\n\r\t".indexOf(c);
      if (k >= 0)
        ret.append('\\').append("\"\\bfnrt".charAt(k));
      else if (c < ' ')
        ret.append(String.format("\\u%04x", (int) c));
      else
        ret.append(c);
    }
    return ret.toString();
  }
}
