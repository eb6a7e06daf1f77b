/*
 * Asks SqlCompleter for entries at the end of a prefix; complete adds text after the cursor so
 * only the part before it counts. Without a connection only keywords come back, and nothing after
 * FROM. With an H2 connection, tables come back after FROM and tables and columns elsewhere, all
 * starting with the typed prefix, so ENAME is not offered for em.
 */
package oracle.dbtools.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SqlCompleterTest {

  static String complete(Connection conn, String text) {
    return new SqlCompleter(conn).complete(text + " and more", text.length()).entries.stream()
        .map(i -> i.entry + ":" + i.type).collect(Collectors.joining(" "));
  }

  @Test
  void keywordsAreTheGrammarsAtThatPlace() {
    assertEquals("SELECT:KEYWORD", complete(null, "sel"));
    assertEquals("FROM:KEYWORD", complete(null, "select a fr"));
    assertEquals("", complete(null, "select * from em"));
  }

  @Test
  void namesAreTablesAfterFromElseTablesAndColumns() throws Exception {
    try (Connection c = DriverManager.getConnection("jdbc:h2:mem:completer", "scott", "tiger")) {
      c.createStatement().execute("create table emp(empno int, ename varchar(20))");
      assertEquals("EMP:TABLE", complete(c, "select * from em"));
      assertEquals("EMP:TABLE EMPNO:COLUMN", complete(c, "select em"));
    }
  }
}
