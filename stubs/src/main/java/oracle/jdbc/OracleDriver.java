// Stand-in for Oracle's JDBC driver class oracle.jdbc.OracleDriver; it serves jdbc:oracle:thin: URLs from in-process H2 databases, the stand-in for the Oracle database.
package oracle.jdbc;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.api.ErrorCode;
import org.h2.tools.SimpleResultSet;

import oracle.net.jdbc.nl.NLException;
import oracle.net.jdbc.nl.NLParamParser;
import oracle.net.jdbc.nl.NVPair;

/**
 * Opens a jdbc:oracle:thin: URL on the in-memory H2 database named after the URL's service name
 * (or SID), in lower case; with the system property oracle.jdbc.standin.folder set, on the H2
 * database file of that name in that folder, which outlives the program. The first connection
 * creates the database in Oracle mode, its user becomes the database's admin, and it runs
 * dictionary.sql. Later connections need a user of that database and its password. Each session
 * starts in the schema named after its user, when there is one, and finds the dictionary in schema
 * SYS. Connections, statements and result sets are handed out as the Oracle* interfaces; :name
 * binds become positional ones.
 */
public class OracleDriver implements Driver {
    static final String PREFIX = "jdbc:oracle:thin:";

    /** Session settings, which a database file does not keep. */
    private static final String MODE = ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH";

    /** Database settings, given by the connection that creates the database. */
    private static final String CREATE = MODE + ";DB_CLOSE_DELAY=-1";

    /** VALUE, a keyword of H2 but not of Oracle, names columns of the dictionary. */
    private static final String SESSION = "SET SCHEMA_SEARCH_PATH SYS, PUBLIC; SET NON_KEYWORDS VALUE;"
            + "EXECUTE IMMEDIATE 'SET SCHEMA ' || COALESCE((SELECT QUOTE_IDENT(SCHEMA_NAME)"
            + " FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = CURRENT_USER), 'PUBLIC')";

    /** The service name or SID of a connect descriptor. */
    private static final Pattern DESCRIPTOR = Pattern.compile("(?i)\\(\\s*(?:SERVICE_NAME|SID)\\s*=\\s*([^)\\s]+)");

    /** [protocol:][//]host[:port](/service|:sid)[...] */
    private static final Pattern EZCONNECT = Pattern.compile("(?:\\w+:)?(?://)?[^/:]+(?::\\d+)?[:/]([^:/]+).*");

    private static final Pattern COLLATE_BINARY = Pattern.compile("(?i)COLLATE\\s+BINARY\\b");

    private static final Pattern PUBLIC_SYNONYM = Pattern.compile("(?i)^(\\s*(?:CREATE(?:\\s+OR\\s+REPLACE)?|DROP)\\s+)PUBLIC\\s+SYNONYM\\s+");

    /** Oracle keeps a password as written, quoted or not; H2 would take an unquoted one as a name. */
    private static final Pattern IDENTIFIED_BY = Pattern.compile("(?i)IDENTIFIED\\s+BY\\s+(\"([^\"]*)\"|([^\\s;\"]+))");
    private static final Pattern CREATE_USER = Pattern.compile("(?is)\\s*CREATE\\s+USER\\s+(\"[^\"]+\"|[\\w$#]+)\\s+IDENTIFIED\\s.*");

    private static final Driver H2 = new org.h2.Driver();

    /** The names of the databases created, in upper case. */
    private static final Set<String> DATABASES = ConcurrentHashMap.newKeySet();

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        return acceptsURL(url) ? open(url, info) : null;
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    /**
     * Opens a connection as the user and password of the properties "user" and "password". The
     * property "autoCommit" sets the connection's auto-commit mode.
     */
    public static Connection open(String url, Properties info) throws SQLException {
        if (url == null || !url.startsWith(PREFIX)) {
            throw new SQLException("Invalid Oracle URL: " + url, "08001", 17067);
        }
        String folder = System.getProperty("oracle.jdbc.standin.folder");
        String db = (folder == null ? "jdbc:h2:mem:" : "jdbc:h2:file:" + Path.of(folder).toAbsolutePath() + "/")
                + service(url, info).toLowerCase(Locale.ROOT);
        Properties login = new Properties();
        for (String key : new String[] {"user", "password"}) {
            if (info.getProperty(key) != null) {
                login.setProperty(key, info.getProperty(key));
            }
        }
        Connection c = h2(db + ";IFEXISTS=TRUE" + MODE, login);
        if (c == null) {
            synchronized (OracleDriver.class) {
                c = h2(db + ";IFEXISTS=TRUE" + MODE, login);
                if (c == null) {
                    c = h2(db + CREATE, login);
                    DATABASES.add(db.substring(12).toUpperCase(Locale.ROOT));
                    try (Statement s = c.createStatement()) {
                        s.execute("RUNSCRIPT FROM 'classpath:/oracle/jdbc/dictionary.sql'");
                    }
                }
            }
        }
        try (Statement s = c.createStatement()) {
            s.execute(SESSION);
        }
        if (info.getProperty("autoCommit") != null) {
            c.setAutoCommit(Boolean.parseBoolean(info.getProperty("autoCommit")));
        }
        return (Connection) wrap(c, OracleConnection.class, null);
    }

    /** Null when the database does not exist yet; a wrong user or password gives ORA-01017. */
    private static Connection h2(String url, Properties login) throws SQLException {
        try {
            return H2.connect(url, login);
        } catch (SQLException e) {
            if (e.getErrorCode() == ErrorCode.DATABASE_NOT_FOUND_WITH_IF_EXISTS_1) {
                return null;
            }
            if (e.getErrorCode() == ErrorCode.WRONG_USER_OR_PASSWORD) {
                throw new SQLException("ORA-01017: invalid username/password; logon denied", e.getSQLState(), 1017, e);
            }
            throw e;
        }
    }

    /**
     * The service name or SID of @host:port/service, @host:port:sid, @//host:port/service,
     * @(DESCRIPTION=...) or @alias, an alias of the tnsnames.ora in the URL's TNS_ADMIN parameter,
     * the property or system property oracle.net.tns_admin or the environment's TNS_ADMIN.
     */
    static String service(String url, Properties info) throws SQLException {
        String s = url.substring(url.indexOf('@') + 1).trim();
        String tnsAdmin = info.getProperty("oracle.net.tns_admin",
                System.getProperty("oracle.net.tns_admin", System.getenv("TNS_ADMIN")));
        int q = s.indexOf('?');
        if (q >= 0) {
            for (String parameter : s.substring(q + 1).split("&")) {
                if (parameter.regionMatches(true, 0, "TNS_ADMIN=", 0, 10)) {
                    tnsAdmin = parameter.substring(10);
                }
            }
            s = s.substring(0, q);
        }
        Matcher m = EZCONNECT.matcher(s);
        if (!s.startsWith("(") && m.matches()) {
            return m.group(1);
        }
        if (!s.startsWith("(") && tnsAdmin != null) {
            try (Reader reader = Files.newBufferedReader(Path.of(tnsAdmin, "tnsnames.ora"))) {
                NVPair entry = new NLParamParser(reader).getNLPListElement(s);
                s = entry == null ? s : entry.valueToString();
            } catch (IOException | NLException e) {
                throw new SQLException("Cannot read tnsnames.ora in " + tnsAdmin, "08001", e);
            }
        }
        m = DESCRIPTOR.matcher(s);
        if (m.find()) {
            return m.group(1);
        }
        throw new SQLException("ORA-12154: Cannot resolve the connect identifier of " + url, "08001", 12154);
    }

    /**
     * The SQL for H2: :name and :1 binds outside literals and comments become ?, and COLLATE BINARY,
     * which is how H2 compares anyway, is left out. A public synonym is one in schema PUBLIC, which
     * every session searches, and a user created as in Oracle (IDENTIFIED BY) gets its password as
     * written and its schema.
     */
    static String sql(String sql) {
        sql = PUBLIC_SYNONYM.matcher(sql).replaceFirst("$1SYNONYM PUBLIC.");
        Matcher user = CREATE_USER.matcher(sql);
        if (user.matches()) {
            Matcher password = IDENTIFIED_BY.matcher(sql);
            if (password.find()) {
                String clear = password.group(2) != null ? password.group(2) : password.group(3);
                sql = sql.substring(0, password.start()) + "PASSWORD '" + clear.replace("'", "''") + "'" + sql.substring(password.end());
            }
            sql += ";CREATE SCHEMA IF NOT EXISTS " + user.group(1) + " AUTHORIZATION " + user.group(1);
        }
        // a password changed as in Oracle is changed as written, H2's way
        Matcher changed = IDENTIFIED_BY.matcher(sql);
        if (sql.matches("(?is)\\s*ALTER\\s+USER\\s+(\"[^\"]+\"|[\\w$#]+)\\s+IDENTIFIED\\s.*") && changed.find()) {
            String clear = changed.group(2) != null ? changed.group(2) : changed.group(3);
            sql = sql.substring(0, changed.start()) + "SET PASSWORD '" + clear.replace("'", "''") + "'" + sql.substring(changed.end());
        }
        StringBuilder b = new StringBuilder(sql.length());
        Matcher collate = COLLATE_BINARY.matcher(sql);
        int n = sql.length();
        for (int i = 0; i < n;) {
            char c = sql.charAt(i);
            int end = i + 1;
            if (c == '\'' || c == '"') {
                while (end < n && (sql.charAt(end) != c || ++end < n && sql.charAt(end) == c)) {
                    end++;
                }
            } else if (sql.startsWith("--", i)) {
                end = sql.indexOf('\n', i);
                end = end < 0 ? n : end;
            } else if (sql.startsWith("/*", i)) {
                end = sql.indexOf("*/", i + 2);
                end = end < 0 ? n : end + 2;
            } else if (c == ':' && end < n && Character.isLetterOrDigit(sql.charAt(end)) && (i == 0 || sql.charAt(i - 1) != ':')) {
                while (end < n && (Character.isLetterOrDigit(sql.charAt(end)) || "_$#".indexOf(sql.charAt(end)) >= 0)) {
                    end++;
                }
                b.append('?');
                i = end;
                continue;
            } else if ((c == 'C' || c == 'c') && (i == 0 || !Character.isLetterOrDigit(sql.charAt(i - 1)))
                    && collate.region(i, n).lookingAt()) {
                i = collate.end();
                continue;
            }
            b.append(sql, i, end);
            i = end;
        }
        return b.toString();
    }

    /** The target as the given Oracle interface; statements answer getConnection with conn. */
    static Object wrap(Object target, Class<?> type, Object conn) {
        return target == null ? null : Proxy.newProxyInstance(OracleDriver.class.getClassLoader(),
                new Class<?>[] {type}, (proxy, m, args) -> invoke(target, conn, proxy, m, args));
    }

    private static Object invoke(Object target, Object conn, Object proxy, Method m, Object[] args) throws Throwable {
        switch (m.getName()) {
        case "equals":
            return proxy == args[0];
        case "hashCode":
            return System.identityHashCode(proxy);
        case "unwrap":
        case "isWrapperFor":
            if (((Class<?>) args[0]).isInstance(proxy)) {
                return m.getName().equals("unwrap") ? proxy : true;
            }
            break;
        case "getConnection":
            if (conn != null) {
                return conn;
            }
            break;
        case "isProxySession":
            // H2 has no proxy authentication, so no session is ever a proxy session
            return false;
        case "close":
            if (args != null) {
                if (((Integer) args[0] & OracleConnection.PROXY_SESSION) != 0) {
                    throw new SQLException("ORA-17433: not a proxy session", "08003", 17433);
                }
                m = Connection.class.getMethod("close");
                args = null;
            }
            break;
        case "prepareStatement":
        case "prepareCall":
        case "nativeSQL":
        case "execute":
        case "executeQuery":
        case "executeUpdate":
        case "executeLargeUpdate":
        case "addBatch":
            if (args != null && args[0] instanceof String) {
                args[0] = sql((String) args[0]);
            }
            break;
        default:
            break;
        }
        Object result;
        try {
            result = m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        Class<?> type = m.getReturnType();
        return type == Statement.class ? wrap(result, OracleStatement.class, proxy)
                : type == PreparedStatement.class ? wrap(result, OraclePreparedStatement.class, proxy)
                : type == CallableStatement.class ? wrap(result, OracleCallableStatement.class, proxy)
                : type == ResultSet.class ? wrap(result, OracleResultSet.class, null) : result;
    }

    /** SYS_CONTEXT of dictionary.sql: the USERENV keys that H2 can answer; other namespaces are unset. */
    public static String sysContext(Connection c, String namespace, String key) throws SQLException {
        if (!"USERENV".equalsIgnoreCase(namespace)) {
            return null;
        }
        String expression;
        switch (key.toUpperCase(Locale.ROOT)) {
        case "CURRENT_USER":
        case "SESSION_USER":
            expression = "CURRENT_USER";
            break;
        case "CURRENT_SCHEMA":
            expression = "CURRENT_SCHEMA";
            break;
        case "DB_NAME":
        case "CON_NAME":
        case "SERVICE_NAME":
            expression = "DATABASE()";
            break;
        case "CON_ID":
            // not a container database
            expression = "0";
            break;
        case "SID":
            expression = "SESSION_ID()";
            break;
        case "ISDBA":
            expression = "(SELECT IS_ADMIN FROM INFORMATION_SCHEMA.USERS WHERE USER_NAME = CURRENT_USER)";
            break;
        default:
            throw new SQLException("ORA-02003: invalid USERENV parameter", "22023", 2003);
        }
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT " + expression)) {
            rs.next();
            return rs.getString(1);
        }
    }

    /** DBA_PDBS of dictionary.sql: each database of this stand-in is a pluggable database named after its service. */
    public static ResultSet pdbs(Connection c) {
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("PDB_NAME", Types.VARCHAR, 128, 0);
        for (String name : new TreeSet<>(DATABASES)) {
            rs.addRow(name);
        }
        return rs;
    }

    /**
     * DBMS_ASSERT.SIMPLE_SQL_NAME of dictionary.sql: the name without the spaces around it when it
     * is a letter followed by letters, digits, _, $ and #, or a quoted name; else ORA-44003.
     */
    public static String simpleSqlName(String name) throws SQLException {
        String s = name == null ? "" : name.trim();
        if (!s.matches("\\p{L}[\\p{L}\\p{N}_$#]*|\"[^\"]+\"")) {
            throw new SQLException("ORA-44003: invalid SQL name", "42000", 44003);
        }
        return s;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
