/*
 * Checks Format's rewriting of SQL and PL/SQL. Keywords become upper case, each clause and each
 * statement starts a line, and subqueries and block bodies indent by two spaces. Trailing comments
 * and slash terminators are kept.
 */
package oracle.dbtools.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class FormatTest {

  @Test
  void clausesStartLinesAndSubqueriesIndent() {
    assertEquals("SELECT Ename, count(*)\nFROM Emp e\nWHERE e.deptno IN (\n  SELECT d.deptno\n  FROM dept d)\n"
        + "GROUP BY ename -- c\nORDER BY 1;\nINSERT INTO t(a, b)\nVALUES (1, :b)",
        new Format().format("select Ename,count(*) from Emp e where e.deptno in (select d.deptno from dept d) "
            + "group by ename -- c\n order by 1; insert into t ( a,b ) values(1, : b)"));
  }

  /**
   * With idCase UPPER, unquoted names such as x and dual become upper case, while "b" and 'a' stay
   * as written. Without the option, the first test keeps Ename and ename as typed.
   */
  @Test
  void blocksIndentAndIdCaseApplies() {
    Format format = new Format();
    format.setOptions(Map.of("idCase", Format.Case.UPPER));
    assertEquals("DECLARE\n  X NUMBER := 1;\nBEGIN\n  IF X > 0 THEN X := 'a';\n  END IF;\nEXCEPTION\n  WHEN OTHERS THEN NULL;\nEND;\n"
        + "/\nSELECT CASE WHEN A = 1 THEN \"b\" END\nFROM DUAL",
        format.format("declare x number := 1; begin if x>0 then x := 'a'; end if; exception when others then null; end;\n/\n"
            + "select case when a=1 then \"b\" end from dual"));
  }
}
