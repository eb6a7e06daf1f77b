/*
 * Exercises ParameterSecurityCheck in two ways. checkParameter judges a value by its type. The
 * existence lookups query the database through a connection given with setConnection.
 */
package oracle.dataingest;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

import oracle.dataingest.metadata.model.CloudDatabaseLink;
import oracle.dataingest.model.SourceObject;
import oracle.dataingest.security.ParameterSecurityCheck;
import oracle.dbtools.common.di.FallbackLog;

/**
 * Makes a new check for each value, with an empty fourth argument, and returns only its verdict.
 */
class ParameterSecurityCheckTest {
    static boolean check(String type, String value, boolean emptyAllowed) {
        return new ParameterSecurityCheck(value, type, emptyAllowed, "", FallbackLog.log()).checkParameter();
    }

    /**
     * A null link passes when empty values are allowed, but an empty one fails when they are not.
     * For names, a double quote, a newline or 129 characters fail, while a space passes. A WHERE
     * clause fails on a semicolon or a block comment, yet an empty clause passes even with empty
     * not allowed.
     */
    @Test
    void refusesValuesThatCouldChangeTheirSql() {
        assertTrue(check("DATABASE_LINK", null, true) && check("DATABASE_LINK", "SRC.EXAMPLE.COM@HR", true));
        assertFalse(check("DATABASE_LINK", "SRC\" x", true));
        assertFalse(check("DATABASE_LINK", "", false));
        assertTrue(check("SCHEMA", "Scott Tiger", false));
        assertFalse(check("SCHEMA", "SCOTT\".\"EMP", false));
        assertFalse(check("TABLE", "EMP\n", false));
        assertFalse(check("TABLE", "T".repeat(129), false));
        assertTrue(check("WHERE_CLAUSE", "ename = 'a-b'", false));
        assertFalse(check("WHERE_CLAUSE", "sal > 1; delete from emp", false));
        assertFalse(check("WHERE_CLAUSE", "sal > 1 /* x */", false));
        assertTrue(check("WHERE_CLAUSE", "", false));
    }

    @Test
    void refusesALinkOrTableThatDoesNotExist() throws Exception {
        // The connection must be set before the lookups. A CloudDatabaseLink holding null makes
        // the table lookup run in the connected database, where only EMP exists.
        try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/security", "SCOTT", "tiger")) {
            c.createStatement().execute("create table emp (empno number(4))");
            ParameterSecurityCheck check = new ParameterSecurityCheck("", "SCHEMA", false, "", FallbackLog.log());
            check.setConnection(c);
            assertFalse(check.checkIfDatabaseLinkExists("SRC"));
            SourceObject emp = new SourceObject();
            emp.setOwner("SCOTT");
            emp.setName("EMP");
            assertTrue(check.checkSourceOwnerAndTableNameExists(emp, new CloudDatabaseLink(null)));
            emp.setName("DEPT");
            assertFalse(check.checkSourceOwnerAndTableNameExists(emp, new CloudDatabaseLink(null)));
        }
    }
}
