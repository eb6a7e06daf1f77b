package oracle.dbtools.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class Service {

  /** A resource of the class, by a name relative to its package or absolute */
  public static String readFile(Class<?> c, String name) throws IOException {
    try (InputStream in = c.getResourceAsStream(name)) {
      if (in == null)
        throw new FileNotFoundException(name);
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /**
   * A file by its path. A path into a module's resources folder that is not at hand is read from
   * the class path, where that folder's files are.
   */
  public static String readFile(String path) throws IOException {
    if (Files.exists(Path.of(path)))
      return Files.readString(Path.of(path));
    int i = path.indexOf("resources/");
    return readFile(Service.class, "/" + path.substring(i < 0 ? 0 : i + 10));
  }

  /** The line, counted from 1, of a character position */
  public static int charPos2LineNo(String text, int pos) {
    int line = 1;
    for (int i = 0; i < pos && i < text.length(); i++)
      if (text.charAt(i) == '\n')
        line++;
    return line;
  }

  /** The position of the first character of a line counted from 1 */
  public static int lineNo2CharPos(String text, int line) {
    int pos = 0;
    while (--line > 0) {
      int i = text.indexOf('\n', pos);
      if (i < 0)
        return text.length();
      pos = i + 1;
    }
    return pos;
  }
}
