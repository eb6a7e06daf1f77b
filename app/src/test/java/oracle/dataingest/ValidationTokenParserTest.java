/*
 * Runs ValidationTokenParser over filters against the quoted columns SAL, ENAME and Hired,
 * checking the result code and the first invalid token. Code 0 with no token means valid. Code 1
 * flags a token that is not a column, literal, operator or allowed function. Code 2 means
 * unterminated text or an unbalanced parenthesis.
 */
package oracle.dataingest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.dataingest.parser.ValidationTokenParser;

class ValidationTokenParserTest {
    static String check(String filter) {
        ValidationTokenParser.ValidationResult r = new ValidationTokenParser(filter, List.of("\"SAL\"", "\"ENAME\"", "\"Hired\"")).validate();
        return r.getResult() + ":" + r.getInvalidToken().getValue();
    }

    @Test
    void acceptsColumnsLiteralsOperatorsAndListedFunctions() {
        assertEquals("0:", check(""));
        assertEquals("0:", check("WHERE sal >= 1.5e3 AND (upper(ename) LIKE 'O''B%' OR \"Hired\" IS NOT NULL)"));
        assertEquals("0:", check("nvl(sal, 0) * 2 <> 100 and ename in (N'A', 'B') or \"Hired\" between date '2020-01-01' and sysdate"));
    }

    @Test
    void reportsTheFirstInvalidToken() {
        // Unquoted names are matched in upper case, so sal finds "SAL" but hired misses "Hired".
        // Quoted names must match exactly. Only the first bad token is reported: nosuchcol, not
        // other.
        assertEquals("1:nosuchcol", check("nosuchcol = 1 and other = 2"));
        assertEquals("1:hired", check("sal > 1 and hired is null"));
        assertEquals("1:\"SAL2\"", check("\"SAL2\" = 1"));
        assertEquals("1:select", check("sal in (select sal from emp)"));
        assertEquals("1:where", check("sal > 0 where sal = 1"));
        assertEquals("1:;", check("sal > 1; drop table emp"));
        assertEquals("1:--", check("sal > 1 --"));
        assertEquals("1:emp", check("emp.sal > 1"));
        assertEquals("1:user_defined", check("user_defined(sal) = 1"));
    }

    @Test
    void reportsUnterminatedTextAndUnbalancedParentheses() {
        assertEquals("2:'abc", check("ename = 'abc"));
        assertEquals("2:(", check("(sal > 1"));
        assertEquals("2:)", check("sal > 1)"));
    }
}
