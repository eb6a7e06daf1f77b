/*
 * Times the regression suites on two threads. A background thread runs the main suite and then the
 * PL/SQL doc test, while the calling thread runs the SQL doc test.
 */
package oracle.dbtools.parser.plsql.doc;

import oracle.dbtools.parser.plsql.EarleyRegressionTest;

public class DocStatementsTest extends EarleyRegressionTest {
 
  /** Runs the main and PL/SQL doc tests in a separate thread, in parallel with the SQL doc test */
  public static void main(String[] args) throws Exception {
    final long t1 = System.currentTimeMillis();
    (new Thread() {
      public void run() {
        try {
          EarleyRegressionTest.main(null);
          System.out.println("...");
          EarleyRegressionTest.test("doc/doc_plsql.test");
          long t2 = System.currentTimeMillis();
          System.out.print("main + PLS doc Test time = " + (t2-t1));
          System.out.println(" (compared to 21074) ");
        } catch (Exception e) {
          // An exception in the background thread is only printed; it does not stop the SQL run.
          e.printStackTrace();
        }
      }}).start();
    test("doc/doc_sql.test");
    // Both threads measure from the same t1, so each printed time is a wall-clock span from a
    // common start.
    long t2 = System.currentTimeMillis();
    System.out.print("SQL Test time = " + (t2-t1));
    System.out.println(" (compared to 21074) ");
  }
}
