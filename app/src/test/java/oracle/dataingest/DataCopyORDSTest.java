/*
 * Runs the database-link copy job and the helpers it calls against the local database copyjob,
 * with source tables reached over database links. The shared connection c is opened once, and DEPT
 * is created in it before any test runs. dept builds a SourceObject that each test then adjusts
 * field by field. copy runs a one-table job at index 0. Outcomes are checked through the returned
 * IngestCopyResult, its message keys, and queries on the target and error log tables. The first
 * two tests create links and tables under fixed names, so they expect none of these to exist yet.
 */
package oracle.dataingest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dataingest.copyjob.DataCopyJobTaskDetails;
import oracle.dataingest.copyjob.DataCopyORDS;
import oracle.dataingest.copyjob.IngestCopyResult;
import oracle.dataingest.databaseutil.DataCopyDBUtils;
import oracle.dataingest.messagequeue.MessageQueue;
import oracle.dataingest.metadata.TableColumnReader;
import oracle.dataingest.metadata.model.CloudDatabaseLink;
import oracle.dataingest.metadata.model.TableConstraint;
import oracle.dataingest.metadata.model.TableDetails;
import oracle.dataingest.model.SourceObject;
import oracle.dbtools.common.di.FallbackLog;
import oracle.jdbc.OracleConnection;

/**
 * The copy job against the database stand-in, over a link to another stand-in database.
 */
class DataCopyORDSTest {
    /**
     * Opened in open and closed in close, so it stays open across all tests. Anything one test
     * creates through it remains visible to the tests that run after it.
     */
    static OracleConnection c;

    @BeforeAll
    static void open() throws Exception {
        c = (OracleConnection) DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/copyjob", "SCOTT", "tiger");
        // DEPT in SCOTT is the local table the last test reads with an empty link. Its primary key
        // and NOT NULL column are what that test expects back as separate ALTER statements.
        c.createStatement().execute("create table dept (deptno number(2) primary key, dname varchar2(14 char) not null)");
    }

    @AfterAll
    static void close() throws Exception {
        c.close();
    }

    /**
     * Returns a new object on each call, with owner SCOTT, link SRC, the filter deptno > 10 and
     * the createtable option. Callers override what they need, for instance an empty filter to
     * copy every row.
     */
    static SourceObject dept(String target) {
        SourceObject dept = new SourceObject();
        dept.setOwner("SCOTT");
        dept.setName("DEPT");
        dept.setDblink("SRC");
        dept.setFilter("deptno > 10");
        dept.setTargetObjectName(target);
        dept.setTargetTableProcessingOption("createtable");
        return dept;
    }

    /**
     * Builds a job holding only this table and runs index 0, its position in the job's list, over
     * SRC. Each call makes a new DataCopyORDS, so nothing carries over from an earlier call.
     */
    static IngestCopyResult copy(SourceObject table) {
        return new DataCopyORDS(new DataCopyJobTaskDetails(List.of(table), List.of(), "ERR$_", 60, 100L), FallbackLog.log())
            .run(c, 0, new CloudDatabaseLink("SRC"));
    }

    /**
     * Keeps the keys in reported order so that a failed assertion can print them all.
     */
    static List<String> keys(IngestCopyResult result) {
        List<String> keys = new ArrayList<>();
        result.getCopyResult().getMessagesAndParameters().forEach(m -> keys.add(m.getLogMessage()));
        return keys;
    }

    /**
     * The first run copies all three rows and adds the primary key, so the appendtable run offers
     * the same three keys again. None is copied. All three land in ERR$_EMP_COPY, which is the
     * job's ERR$_ prefix followed by the target name, with the tag the query filters on.
     */
    @Test
    void createTableCopiesTheRowsOverTheLinkAndLogsTheRowsThatFailOnAppend() throws Exception {
        try (Connection source = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/copysource", "HR", "hr")) {
            source.createStatement().execute("create table emp (empno number(4) primary key, ename varchar2(10))");
            source.createStatement().execute("insert into emp values (7839, 'KING'), (7566, 'JONES'), (7788, 'SCOTT')");
        }
        // The link is named SRC, matching both the dblink that dept sets and the CloudDatabaseLink
        // that copy passes.
        c.createStatement().execute("create database link SRC connect to HR identified by hr using 'copysource'");
        SourceObject emp = dept("EMP_COPY");
        emp.setOwner("HR");
        emp.setName("EMP");
        emp.setFilter("");
        IngestCopyResult result = copy(emp);
        assertEquals(0, result.getRetcode(), result.getMessage());
        assertEquals(3, result.getCopyResult().getRowsCopied());
        assertTrue(result.getCopyResult().getMessagesAndParameters().get(0).getTimestamp().endsWith("+01:00"));
        try (ResultSet rs = c.createStatement().executeQuery("select count(*), (select count(*) from user_constraints"
            + " where table_name = 'EMP_COPY' and constraint_type = 'P') from emp_copy")) {
            rs.next();
            assertEquals(3, rs.getInt(1));
            assertEquals(1, rs.getInt(2));
        }
        emp.setTargetTableProcessingOption("appendtable");
        result = copy(emp);
        assertEquals(0, result.getCopyResult().getRowsCopied());
        assertTrue(keys(result).contains("adpdcu.ADPDCU_WT_INFO_SOURCE_TABLE_ERROR_ROWS_MSG"), keys(result).toString());
        try (ResultSet rs = c.createStatement().executeQuery("select count(*) from \"ERR$_EMP_COPY\" where ora_err_tag$ = 'Data Ingest with a database link'")) {
            rs.next();
            assertEquals(3, rs.getInt(1));
        }
    }

    /**
     * One job holds three tables, run one at a time by index. Index 0 creates JOB_COPY from
     * HR.JOB. Index 1 is DEPT_LOCAL, given an empty CloudDatabaseLink, and must return -1. Index 2
     * appends to JOB_COPY and returns 0, which shows that the failure of call 1 is not reported
     * again.
     */
    @Test
    void eachCallReportsItsOwnOutcomeAndTheTargetKeyKeepsTheSourceKeyState() throws Exception {
        try (Connection source = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/copysource2", "HR", "hr")) {
            source.createStatement().execute("create table job (jobno number(4) primary key, title varchar2(10))");
            // RELY on the source key is what the check on JOB_COPY's primary key looks for after
            // the copy.
            source.createStatement().execute("alter table job modify primary key rely");
        }
        c.createStatement().execute("create database link SRC2 connect to HR identified by hr using 'copysource2'");
        SourceObject job = dept("JOB_COPY");
        job.setOwner("HR");
        job.setName("JOB");
        job.setDblink("SRC2");
        job.setFilter("");
        SourceObject dept = dept("DEPT_LOCAL");
        dept.setDblink("SRC2");
        SourceObject append = dept("JOB_COPY");
        append.setOwner("HR");
        append.setName("JOB");
        append.setDblink("SRC2");
        append.setTargetTableProcessingOption("appendtable");
        DataCopyORDS copyJob = new DataCopyORDS(new DataCopyJobTaskDetails(List.of(job, dept, append), List.of(), "ERR$_", 0, 100L),
            FallbackLog.log());
        assertTrue(copyJob.run(c, 0, new CloudDatabaseLink("SRC2")).getCopyResult().isCreateTable());
        try (ResultSet rs = c.createStatement().executeQuery("select rely from user_constraints where table_name = 'JOB_COPY' and constraint_type = 'P'")) {
            rs.next();
            assertEquals("RELY", rs.getString(1));
        }
        IngestCopyResult withoutLink = copyJob.run(c, 1, new CloudDatabaseLink(""));
        assertEquals(-1, withoutLink.getRetcode(), withoutLink.getMessage());
        IngestCopyResult appended = copyJob.run(c, 2, new CloudDatabaseLink("SRC2"));
        assertEquals(0, appended.getRetcode(), appended.getMessage());
        assertFalse(appended.getCopyResult().isCreateTable());
    }

    /**
     * In UTF-8 each surrogate pair is one four-byte character. With the five bytes of ERR$_,
     * thirty pairs take 125 bytes, and a thirty-first would make 129, over the 128 limit. The cut
     * therefore falls between pairs.
     */
    @Test
    void aLongErrorLogTableNameIsCutToWholeCharactersWithinItsBytes() {
        assertEquals("ERR$_" + "\uD83D\uDE00".repeat(30), DataCopyDBUtils.getTruncatedMultiByteString("ERR$_" + "\uD83D\uDE00".repeat(40), 128));
    }

    /**
     * An empty table list is not an error: the run returns 0 and a message. A null last argument
     * is accepted in this case.
     */
    @Test
    void aJobWithoutTablesReportsThatNoneWasFound() {
        IngestCopyResult result = new DataCopyORDS(new DataCopyJobTaskDetails(List.of(), List.of(), "ERR$_", 0, null),
            FallbackLog.log()).run(c, 0, new CloudDatabaseLink("SRC"));
        assertEquals(0, result.getRetcode());
        assertEquals("No table found in SourceObject", result.getMessage());
    }

    /**
     * Reads DEPT with an empty link, so from the connected schema, under the target name DEPT2.
     * The CREATE statement keeps the column types but drops the key and NOT NULL. Those come back
     * as three ALTER statements meant for after the copy. createTable then makes a table with both
     * columns.
     */
    @Test
    void theTargetIsCreatedLikeTheSourceAndGetsItsConstraintsAfterTheCopy() throws Exception {
        SourceObject dept = dept("DEPT2");
        Map<String, String> nls = new DataCopyDBUtils(c, new MessageQueue(List.of(dept), 0), "ERR$_", FallbackLog.log())
            .getNLSParameterValues(dept);
        TableDetails details = new TableColumnReader().getTableDetails("SOURCE", c, dept, List.of(), nls, nls, true,
            new CloudDatabaseLink(""), FallbackLog.log());
        assertEquals("CREATE TABLE \"DEPT2\" (\"DEPTNO\" NUMBER(2,0), \"DNAME\" VARCHAR2(14 CHAR))", details.getCreateTableDDL());
        List<String> constraints = new ArrayList<>();
        for (TableConstraint constraint : details.getTableConstraints()) {
            constraints.add(constraint.getAlterTableAddConstraintDDL("DEPT2"));
        }
        assertEquals(List.of("ALTER TABLE \"DEPT2\" ADD PRIMARY KEY (\"DEPTNO\")", "ALTER TABLE \"DEPT2\" MODIFY (\"DEPTNO\" NOT NULL)",
            "ALTER TABLE \"DEPT2\" MODIFY (\"DNAME\" NOT NULL)"), constraints);
        assertTrue(new DataCopyDBUtils(c, new MessageQueue(List.of(dept), 0), "ERR$_", FallbackLog.log()).createTable(details, dept));
        try (ResultSet rs = c.createStatement().executeQuery("select count(*) from SYS.USER_TAB_COLS where table_name = 'DEPT2'")) {
            rs.next();
            assertEquals(2, rs.getInt(1));
        }
    }
}
