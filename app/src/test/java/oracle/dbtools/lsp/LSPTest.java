package oracle.dbtools.lsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LSPTest {

  /**
   * DOC leaves its outer brace open, so callers either append a position and close it, or close it
   * with a lone brace.
   */
  static final String DOC = "{\"textDocument\":{\"uri\":\"file:///a.sql\"}";

  /** Runs the messages through LSP's loop; returns the bodies it writes */
  static List<String> talk(String... messages) throws Exception {
    StringBuilder in = new StringBuilder();
    for (String m : messages) {
      // The jsonrpc field is added here, so callers pass only the rest of the object's fields.
      String body = "{\"jsonrpc\":\"2.0\"," + m + "}";
      // The length counts UTF-8 bytes rather than chars, as the header requires; the two differ as
      // soon as the body holds a non-ASCII character.
      in.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n").append(body);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new LSP(new ByteArrayInputStream(in.toString().getBytes(StandardCharsets.UTF_8)), out).run();
    List<String> ret = new ArrayList<String>();
    String text = out.toString(StandardCharsets.UTF_8);
    // The output starts with a header, so the split yields an empty first piece, which is dropped.
    for (String part : text.split("Content-Length: \\d+\r\n\r\n"))
      if (!part.isEmpty())
        ret.add(part);
    return ret;
  }

  static String open(String text) {
    // text goes in unescaped, so callers write JSON escapes such as \n and \" themselves.
    return "\"method\":\"textDocument/didOpen\",\"params\":{\"textDocument\":{\"uri\":\"file:///a.sql\",\"text\":\"" + text + "\"}}";
  }

  @Test
  void answersEachDocumentRequest() throws Exception {
    List<String> r = talk("\"id\":0,\"method\":\"initialize\",\"params\":{}",
        open("select a from t;\\nselect * from;"),
        "\"method\":\"textDocument/didChange\",\"params\":" + DOC + ",\"contentChanges\":[{\"text\":\"CONNECT u / p @ \\\"jdbc:h2:mem:none\\\";\\nselect \\\"My Col\\\"\\n  from t\\n where a = 'x'\\n order by 1;\"}]}",
        "\"id\":1,\"method\":\"textDocument/completion\",\"params\":" + DOC + ",\"position\":{\"line\":1,\"character\":3}}",
        "\"id\":2,\"method\":\"textDocument/hover\",\"params\":" + DOC + ",\"position\":{\"line\":0,\"character\":1}}",
        "\"id\":3,\"method\":\"textDocument/documentSymbol\",\"params\":" + DOC + "}",
        "\"id\":4,\"method\":\"textDocument/codeLens\",\"params\":" + DOC + "}",
        "\"id\":5,\"method\":\"textDocument/formatting\",\"params\":" + DOC + "}",
        "\"id\":6,\"method\":\"textDocument/foldingRange\",\"params\":" + DOC + "}",
        "\"id\":7,\"method\":\"textDocument/documentColor\",\"params\":" + DOC + "}",
        "\"id\":8,\"method\":\"textDocument/colorPresentation\",\"params\":{}",
        "\"id\":9,\"method\":\"textDocument/rename\",\"params\":{}",
        "\"id\":10,\"method\":\"shutdown\"", "\"id\":11,\"method\":\"initialize\"");
    // Thirteen bodies: the first initialize, one diagnostics notice each for didOpen and
    // didChange, and ids 1 to 10. The initialize with id 11, sent after shutdown, gets no answer.
    assertEquals(13, r.size());
    assertTrue(r.get(0).startsWith("{\"jsonrpc\":\"2.0\",\"id\":0,\"result\":{\"capabilities\": {"));
    // The range is zero-based and the message is one-based: character 13 and column 14 both point
    // at the ; that ends select * from; on the second line.
    assertEquals("{\"jsonrpc\":\"2.0\",\"method\":\"textDocument/publishDiagnostics\",\"params\":{  \"uri\": \"file:///a.sql\", "
        + "\"diagnostics\": [{ \"range\": { \"start\": { \"line\": 1, \"character\": 13 }, \"end\": { \"line\": 1, \"character\": 16 } }, "
        + "\"message\": \"Syntax error at line 2, column 14: unexpected ;, expected one of '(' identifier\" }]}}", r.get(1));
    // The changed text parses, so its diagnostics list is empty.
    assertTrue(r.get(2).endsWith("\"diagnostics\": []}}"), r.get(2));
    assertEquals("{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":{\"isIncomplete\":false,\"items\":[{\"label\":\"SELECT\",\"kind\":14}]}}", r.get(3));
    // Hover reports Not Connected because the CONNECT line has only been edited into the document
    // and never run.
    assertEquals("{\"jsonrpc\":\"2.0\",\"id\":2,\"result\":{\"contents\":\"Not Connected\"}}", r.get(4));
    assertTrue(r.get(5).contains("{ \"name\": \"\\\"My Col\\\"\", \"range\": { \"start\": { \"line\": 1, \"character\": 7 }, "
        + "\"end\": { \"line\": 1, \"character\": 15 } }"), r.get(5));
    assertTrue(r.get(5).contains("{ \"name\": \"'x'\", \"range\": { \"start\": { \"line\": 3, \"character\": 11 }"), r.get(5));
    assertTrue(r.get(6).contains("\"range\": { \"start\": { \"line\": 1, \"character\": 0 }, \"end\": { \"line\": 4, \"character\": 12 } }, "
        + "\"command\": { \"title\": \"Run\", \"command\": \"run-command\" , \"arguments\": [\"select \\\"My Col\\\"\\n  from t\\n where a = 'x'\\n order by 1;\"] }"), r.get(6));
    assertTrue(r.get(6).startsWith("{\"jsonrpc\":\"2.0\",\"id\":4,\"result\":[{ \"range\": { \"start\": { \"line\": 0, \"character\": 0 }"), r.get(6));
    assertEquals("{\"jsonrpc\":\"2.0\",\"id\":5,\"result\":[{\"range\":{\"start\":{\"line\":0,\"character\":0},\"end\":{\"line\":5,\"character\":0}}, "
        + "\"newText\":\"CONNECT u / p @ \\\"jdbc:h2:mem:none\\\";\\nSELECT \\\"My Col\\\"\\nFROM t\\nWHERE a = 'x'\\nORDER BY 1;\"}]}", r.get(7));
    assertEquals("{\"jsonrpc\":\"2.0\",\"id\":6,\"result\":[{\"startLine\":1,\"endLine\":4,\"kind\":\"region\"}]}", r.get(8));
    // Red marks the first character of the CONNECT line, a connect that has not been run.
    assertEquals("{\"jsonrpc\":\"2.0\",\"id\":7,\"result\":[{ \"range\": { \"start\": { \"line\": 0, \"character\": 0 }, "
        + "\"end\": { \"line\": 0, \"character\": 1 } }, \"color\": { \"red\": 1.0, \"green\": 0.0, \"blue\": 0.0, \"alpha\": 1 } }]}", r.get(9));
    assertEquals("{\"jsonrpc\":\"2.0\",\"id\":8,\"result\":[{ \"label\": \"(+)\", \"textEdit\": false }]}", r.get(10));
    // -32601 is the JSON-RPC method-not-found code, and the unhandled method name is sent in data.
    assertEquals("{\"jsonrpc\":\"2.0\",\"id\":9,\"error\":{\"code\":-32601,\"message\":\"Method not found\",\"data\":\"textDocument/rename\"}}", r.get(11));
    assertEquals("{\"jsonrpc\":\"2.0\",\"id\":10,\"result\":null}", r.get(12));
  }

  @Test
  void executesCommands() throws Exception {
    // Keeping this connection open for the whole test keeps H2's in-memory database lsp, and its
    // emp table, alive for the server's own connection.
    try (Connection c = DriverManager.getConnection("jdbc:h2:mem:lsp", "scott", "tiger")) {
      c.createStatement().execute("create table emp(empno int, ename varchar(20))");
      c.createStatement().execute("insert into emp values (7369, 'SMITH'), (7499, '<b>')");
      String connect = "\"method\":\"workspace/executeCommand\",\"params\":{\"arguments\":[\"connect scott / %s @ \\\"jdbc:h2:mem:lsp\\\"\"]}";
      String select = "\"method\":\"workspace/executeCommand\",\"params\":{\"arguments\":[\"select * from emp order by 1\"]}";
      List<String> r = talk(open("connect scott / tiger @ \\\"jdbc:h2:mem:lsp\\\"\\nselect * from em"), "\"id\":1," + String.format(connect, "tiger"), "\"id\":2," + select,
          "\"id\":3,\"method\":\"textDocument/completion\",\"params\":" + DOC + ",\"position\":{\"line\":1,\"character\":16}}",
          "\"id\":4,\"method\":\"textDocument/hover\",\"params\":" + DOC + ",\"position\":{\"line\":0,\"character\":1}}",
          "\"id\":5,\"method\":\"workspace/executeCommand\",\"params\":{\"arguments\":[\"render html\"]}}", "\"id\":6," + select,
          "\"id\":7,\"method\":\"workspace/executeCommand\",\"params\":{\"arguments\":[\"select * from nothing\"]}}",
          "\"id\":8," + String.format(connect, "lion"), "\"method\":\"exit\"", "\"id\":9,\"method\":\"shutdown\"");
      // Nine bodies: the didOpen diagnostics and ids 1 to 8. The shutdown sent after exit is not
      // answered.
      assertEquals(9, r.size());
      assertTrue(r.get(1).startsWith("{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":\"/* Connected: scott@jdbc:h2:mem:lsp*/"), r.get(1));
      // Query results come back as comma-separated text, with the header line first and one line
      // per row.
      assertEquals("{\"jsonrpc\":\"2.0\",\"id\":2,\"result\":\"EMPNO,ENAME\\n7369,SMITH\\n7499,<b>\\n\"}", r.get(2));
      assertEquals("{\"jsonrpc\":\"2.0\",\"id\":3,\"result\":{\"isIncomplete\":false,\"items\":[{\"label\":\"EMP\",\"kind\":7}]}}", r.get(3));
      assertEquals("{\"jsonrpc\":\"2.0\",\"id\":4,\"result\":{\"contents\":\"Connected\"}}", r.get(4));
      // render html answers null and switches later results to an HTML table, whose cell text is
      // escaped, as <b> becoming &lt;b&gt; in id 6 shows.
      assertEquals("{\"jsonrpc\":\"2.0\",\"id\":5,\"result\":null}", r.get(5));
      assertTrue(r.get(6).contains("<table><tr>\\n<th>EMPNO</th>\\n<th>ENAME</th>\\n</tr>\\n<tr>\\n<td>7369</td><td>SMITH</td></tr>\\n"
          + "<tr>\\n<td>7499</td><td>&lt;b&gt;</td></tr>\\n</table>"), r.get(6));
      // -32603 is the JSON-RPC internal-error code, and the database's message is passed through
      // as the message.
      assertTrue(r.get(7).startsWith("{\"jsonrpc\":\"2.0\",\"id\":7,\"error\":{\"code\":-32603,\"message\":\"Table \\\"NOTHING\\\" not found"), r.get(7));
      // Reconnecting with a wrong password fails in the same way.
      assertTrue(r.get(8).startsWith("{\"jsonrpc\":\"2.0\",\"id\":8,\"error\":{\"code\":-32603,\"message\":\"Wrong user name or password"), r.get(8));
    }
  }

  @Test
  void queriesNeedAConnectionAndOnlyTheLastConnectIsMarked() throws Exception {
    String connect = "\"method\":\"workspace/executeCommand\",\"params\":{\"arguments\":[\"connect sa / x @ \\\"jdbc:h2:mem:lsp%s\\\"\"]}";
    String select = "\"method\":\"workspace/executeCommand\",\"params\":{\"arguments\":[\"select 'a,\\\"b' x from dual\"]}";
    List<String> r = talk(open("connect sa / x @ \\\"jdbc:h2:mem:lsp1\\\"\\nconnect sa / x @ \\\"jdbc:h2:mem:lsp2\\\""), "\"id\":1," + select,
        "\"id\":2," + String.format(connect, 1), "\"id\":3," + String.format(connect, 2),
        "\"id\":4,\"method\":\"textDocument/documentColor\",\"params\":" + DOC + "}", "\"id\":5," + select);
    // Six bodies: the didOpen diagnostics and ids 1 to 5.
    assertEquals(6, r.size());
    // A query sent before any connect has run fails with Not Connected.
    assertTrue(r.get(1).startsWith("{\"jsonrpc\":\"2.0\",\"id\":1,\"error\":{\"code\":-32603,\"message\":\"Not Connected\""), r.get(1));
    assertTrue(r.get(4).contains("\"line\": 0, \"character\": 1 } }, \"color\": { \"red\": 1.0, \"green\": 0.0"), r.get(4));
    assertTrue(r.get(4).contains("\"line\": 1, \"character\": 1 } }, \"color\": { \"red\": 0.0, \"green\": 1.0"), r.get(4));
    // A value holding a comma or a quote is wrapped in quotes, with inner quotes doubled: a,"b
    // becomes "a,""b".
    assertEquals("{\"jsonrpc\":\"2.0\",\"id\":5,\"result\":\"X\\n\\\"a,\\\"\\\"b\\\"\\n\"}", r.get(5));
  }
}
