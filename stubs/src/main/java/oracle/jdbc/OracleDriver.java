// Stand-in for Oracle's JDBC driver class oracle.jdbc.OracleDriver; it serves jdbc:oracle:thin: URLs from in-process H2 databases, the stand-in for the Oracle database.
package oracle.jdbc;

import java.io.File;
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
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.api.ErrorCode;
import org.h2.engine.Database;
import org.h2.engine.SessionLocal;
import org.h2.jdbc.JdbcConnection;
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
 * SYS. ALTER SESSION SET CONTAINER moves a connection to the database of that service, signed in
 * as the same user. Connections, statements and result sets are handed out as the Oracle*
 * interfaces; :name binds become positional ones.
 */
public class OracleDriver implements Driver {
    static final String PREFIX = "jdbc:oracle:thin:";

    /** Session settings, which a database file does not keep. */
    private static final String MODE = ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH";

    /** Database settings, given by the connection that creates the database. */
    private static final String CREATE = MODE + ";DB_CLOSE_DELAY=-1";

    /** VALUE and CURRENT_SCHEMA, keywords in H2, are names (columns, aliases) in Oracle's SQL. */
    private static final String SESSION = "SET SCHEMA_SEARCH_PATH SYS, PUBLIC; SET NON_KEYWORDS VALUE, CURRENT_SCHEMA;"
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
    private static final Pattern USER = Pattern.compile("(?is)\\s*(CREATE|ALTER)\\s+USER\\s+(\"[^\"]+\"|[\\w$#]+)\\s+IDENTIFIED\\s.*");

    /** Oracle session parameters that H2 has not are accepted with no effect; those that change what the session sees are not. */
    private static final Pattern ALTER_SESSION = Pattern.compile("(?is)\\s*ALTER\\s+SESSION\\s+SET\\s+(?!(?:CONTAINER|CURRENT_SCHEMA)\\b)[\\w$#]+\\s*=.*");
    private static final String NO_EFFECT = "CALL 0";
    private static final Pattern SET_CONTAINER = Pattern.compile("(?is)\\s*ALTER\\s+SESSION\\s+SET\\s+CONTAINER\\s*=\\s*(\"[^\"]+\"|[\\w$#]+)\\s*;?\\s*");

    /** An anonymous block of EXECUTE IMMEDIATE statements. */
    private static final Pattern BLOCK = Pattern.compile("(?is)\\s*BEGIN\\s+((?:EXECUTE\\s+IMMEDIATE\\s+'(?:[^']|'')*'\\s*;\\s*)+)END\\s*;?\\s*");
    private static final Pattern EXECUTE_IMMEDIATE = Pattern.compile("(?is)EXECUTE\\s+IMMEDIATE\\s+'((?:[^']|'')*)'");

    /**
     * A package is a schema of its name owned by the package's owner; a function of its body whose
     * body is one SELECT ... INTO v ...; RETURN v; is a view of that query there, which runs with
     * its owner's rights, as AUTHID DEFINER.
     */
    private static final Pattern PACKAGE = Pattern.compile("(?is)\\s*CREATE\\s+(?:OR\\s+REPLACE\\s+)?PACKAGE\\s+(?!BODY\\s)(?:([\\w$#]+)\\.)?([\\w$#]+)\\s+(?:AUTHID\\s+DEFINER\\s+)?(?:AS|IS)\\s.*");
    private static final Pattern PACKAGE_BODY = Pattern.compile("(?is)\\s*CREATE\\s+(?:OR\\s+REPLACE\\s+)?PACKAGE\\s+BODY\\s+(?:[\\w$#]+\\.)?([\\w$#]+)\\s+(?:AS|IS)\\s+(.*?)END(?:\\s+\\1)?\\s*;?\\s*");
    private static final Pattern FUNCTION = Pattern.compile("(?is)\\G\\s*FUNCTION\\s+([\\w$#]+)\\s+RETURN\\s+[\\w$#]+(?:\\s*\\([^)]*\\))?\\s+(?:AS|IS)\\s+"
            + "([\\w$#]+)\\s+[^;]+;\\s*BEGIN\\s+SELECT\\s+(.+?)\\s+INTO\\s+\\2\\s+(FROM\\s[^;]+);\\s*RETURN\\s+\\2\\s*;\\s*END(?:\\s+\\1)?\\s*;");
    private static final Pattern GRANT_EXECUTE = Pattern.compile("(?is)\\s*GRANT\\s+EXECUTE\\s+ON\\s+(?:[\\w$#]+\\.)?([\\w$#]+)\\s+TO\\s+(.+)");
    /** A public synonym of a package's own name: the package is found by that name anyway. */
    private static final Pattern PACKAGE_SYNONYM = Pattern.compile("(?is)\\s*CREATE\\s+(?:OR\\s+REPLACE\\s+)?PUBLIC\\s+SYNONYM\\s+([\\w$#]+)\\s+FOR\\s+(?:[\\w$#]+\\.)?\\1\\s*");
    /** package.function, called without parentheses. */
    private static final Pattern CALL = Pattern.compile("([A-Za-z][\\w$#]*)\\s*\\.\\s*([A-Za-z][\\w$#]*)(?![\\w$#]|\\s*[(.])");

    /**
     * A pluggable database is a stand-in database of that service name: a new one whose admins are
     * the user creating it, a common user as in Oracle, and its admin user; or a copy of another.
     */
    private static final Pattern CREATE_PDB = Pattern.compile("(?is)\\s*CREATE\\s+PLUGGABLE\\s+DATABASE\\s+([\\w$#]+)\\s+(?:ADMIN\\s+USER\\s+([\\w$#]+)"
            + "\\s+IDENTIFIED\\s+BY\\s+(?:\"([^\"]*)\"|([^\\s\"]+))|FROM\\s+([\\w$#]+))(?:\\s.*)?");
    private static final Pattern OPEN_PDB = Pattern.compile("(?is)\\s*ALTER\\s+PLUGGABLE\\s+DATABASE\\s+[\\w$#]+\\s+OPEN\\b.*");

    private static final String NAME = "(?:\"[^\"]*\"|[\\w$#]+)";

    /** Oracle makes the columns of a primary key NOT NULL; H2 wants them so before. */
    private static final Pattern ADD_PRIMARY_KEY = Pattern.compile("(?is)\\s*ALTER\\s+TABLE\\s+(" + NAME + "(?:\\." + NAME + ")?)\\s+ADD\\s+"
            + "(?:CONSTRAINT\\s+" + NAME + "\\s+)?PRIMARY\\s+KEY\\s*\\(([^)]*)\\).*");

    /**
     * A primary key's RELY and VALIDATE state, which H2 has not, is kept as its remarks (RELY,
     * NOVALIDATE, both or none), which ALL_CONSTRAINTS shows; H2 still enforces and checks the key.
     */
    private static final Pattern PRIMARY_KEY_STATE = Pattern.compile("(?is)\\s*ALTER\\s+TABLE\\s+(" + NAME + ")(?:\\s*\\.\\s*(" + NAME + "))?\\s+"
            + "(?:MODIFY\\s+PRIMARY\\s+KEY|(ADD\\s+(?:CONSTRAINT\\s+" + NAME + "\\s+)?PRIMARY\\s+KEY\\s*\\([^)]*\\)))"
            + "((?:\\s+(?:RELY|NORELY|ENABLE|VALIDATE|NOVALIDATE))+)\\s*;?\\s*");

    /** A database link is a row of DB_LINKS.LINKS; object@link is read as the link's user from the database of its service. */
    private static final Pattern CREATE_LINK = Pattern.compile("(?is)\\s*CREATE\\s+(PUBLIC\\s+)?DATABASE\\s+LINK\\s+(\"[^\"]+\"|[\\w$#.]+)\\s+CONNECT\\s+TO\\s+("
            + NAME + ")\\s+IDENTIFIED\\s+BY\\s+(\"[^\"]*\"|[^\\s\"]+)\\s+USING\\s+'((?:[^']|'')*)'\\s*");
    private static final Pattern LINK = Pattern.compile("@(\"[^\"]+\"|[\\w$#]+(?:\\.[\\w$#]+)*)");
    private static final Pattern LINKED = Pattern.compile(NAME + "(?:\\s*\\.\\s*" + NAME + ")*$");

    /** SYS.package.function: the packages of SYS are schemas of their name. */
    private static final Pattern SYS_PACKAGE = Pattern.compile("(?i)SYS\\s*\\.\\s*(?=[A-Za-z][\\w$#]*\\s*\\.\\s*[A-Za-z])");

    /** DML error logging: the insert runs row by row in SYS.LOG_ERRORS. */
    private static final Pattern LOG_ERRORS = Pattern.compile("(?is)(\\s*INSERT\\s.*?)\\s+LOG\\s+ERRORS\\s+INTO\\s+(" + NAME + "(?:\\." + NAME
            + ")?)(?:\\s*\\((.*)\\))?(?:\\s+REJECT\\s+LIMIT\\s+(UNLIMITED|\\d+))?\\s*");
    private static final Pattern INSERT_QUERY = Pattern.compile("(?is)\\s*INSERT\\s+INTO\\s+(.+?)\\s*(\\([^)]*\\))?\\s*((?:SELECT|WITH|VALUES)\\b.*)");

    /** What the first user of a new database runs. */
    private static final String DICTIONARY = "RUNSCRIPT FROM 'classpath:/oracle/jdbc/dictionary.sql'";

    private static final Driver H2 = new org.h2.Driver();

    /** The service names of the databases opened, in upper case. */
    private static final Set<String> DATABASES = ConcurrentHashMap.newKeySet();

    /** The packages of each database, in upper case. */
    private static final Map<String, Set<String>> PACKAGES = new ConcurrentHashMap<>();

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
        String service = service(url, info);
        Properties login = new Properties();
        for (String key : new String[] {"user", "password"}) {
            if (info.getProperty(key) != null) {
                login.setProperty(key, info.getProperty(key));
            }
        }
        Session session = new Session(service.toLowerCase(Locale.ROOT), login);
        session.open(service);
        if (info.getProperty("autoCommit") != null) {
            session.connection.setAutoCommit(Boolean.parseBoolean(info.getProperty("autoCommit")));
        }
        return (Connection) wrap(session.connection, OracleConnection.class, null, session);
    }

    /** A session of the service's database as the login; the first one creates the database. */
    private static Connection database(String service, Properties login) throws SQLException {
        String db = database(service);
        Connection c = h2(db + ";IFEXISTS=TRUE" + MODE, login);
        if (c == null) {
            synchronized (OracleDriver.class) {
                c = h2(db + ";IFEXISTS=TRUE" + MODE, login);
                if (c == null) {
                    c = h2(db + CREATE, login);
                    try (Statement s = c.createStatement()) {
                        s.execute(DICTIONARY);
                    }
                }
            }
        }
        DATABASES.add(service.toUpperCase(Locale.ROOT));
        // H2's query statistics for V$MYSTAT, none aged out, which would lower the totals: SET needs
        // the admin, and a database file does not keep them
        Database database = ((SessionLocal) ((JdbcConnection) c).getSession()).getDatabase();
        database.setQueryStatisticsMaxEntries(Integer.MAX_VALUE);
        database.setQueryStatistics(true);
        try (Statement s = c.createStatement()) {
            s.execute(SESSION);
        }
        return c;
    }

    /** The packages of the service's database, read from its schemas the first time. */
    private static Set<String> packages(String service, Connection c) throws SQLException {
        String db = database(service);
        Set<String> packages = PACKAGES.get(db);
        if (packages == null) {
            packages = ConcurrentHashMap.newKeySet();
            try (Statement s = c.createStatement();
                    ResultSet rs = s.executeQuery("SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE REMARKS = 'PACKAGE'")) {
                while (rs.next()) {
                    packages.add(rs.getString(1));
                }
            }
            PACKAGES.putIfAbsent(db, packages);
            packages = PACKAGES.get(db);
        }
        return packages;
    }

    /** The H2 URL of the database of the service. */
    private static String database(String service) {
        String folder = System.getProperty("oracle.jdbc.standin.folder");
        return (folder == null ? "jdbc:h2:mem:" : "jdbc:h2:file:" + Path.of(folder).toAbsolutePath() + "/") + service.toLowerCase(Locale.ROOT);
    }

    /** The service names of the databases, in upper case: those opened and those in the files folder. */
    private static Set<String> databases() {
        Set<String> names = new TreeSet<>(DATABASES);
        String folder = System.getProperty("oracle.jdbc.standin.folder");
        File[] files = folder == null ? null : new File(folder).listFiles((dir, name) -> name.endsWith(".mv.db"));
        for (File file : files == null ? new File[0] : files) {
            names.add(file.getName().substring(0, file.getName().length() - 6).toUpperCase(Locale.ROOT));
        }
        return names;
    }

    /**
     * What the statements of a connection know: its login, and the session and packages of its
     * container, the database of its service or, after ALTER SESSION SET CONTAINER, that of
     * another service (CDB$ROOT is the first one's); each container's session is opened once.
     */
    private static final class Session {
        final String root;
        final Properties login;
        final Map<String, Connection> containers = new ConcurrentHashMap<>();
        volatile Connection connection;
        volatile Set<String> packages;

        Session(String root, Properties login) {
            this.root = root;
            this.login = login;
        }

        void open(String service) throws SQLException {
            String name = "CDB$ROOT".equalsIgnoreCase(service) ? root : service.toLowerCase(Locale.ROOT);
            Connection c = containers.get(name);
            if (c == null) {
                if (connection != null) {
                    requireDatabase(name);
                }
                c = database(name, login);
                if (connection != null) {
                    c.setAutoCommit(connection.getAutoCommit());
                }
                containers.put(name, c);
            }
            packages = packages(name, c);
            connection = c;
        }
    }

    /** ORA-65011 unless the database of the service exists. */
    private static void requireDatabase(String service) throws SQLException {
        if (!databases().contains(service.toUpperCase(Locale.ROOT))) {
            throw new SQLException("ORA-65011: Pluggable database " + service.toUpperCase(Locale.ROOT) + " does not exist", "42000", 65011);
        }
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
     * written and its schema, and ALTER USER ... IDENTIFIED BY changes it so. An anonymous block of EXECUTE IMMEDIATE statements runs them in turn;
     * packages and their functions are as PACKAGE says, and package.function is the value of its
     * view. The packages named are added to the given ones. ALTER PLUGGABLE DATABASE ... OPEN has no
     * effect, ADD PRIMARY KEY makes its columns NOT NULL first, SYS.package.function is
     * package.function, object@link is read by SYS.DB_LINK and INSERT ... LOG ERRORS is run by
     * SYS.LOG_ERRORS.
     */
    static String sql(String sql, Set<String> packages) {
        Matcher block = BLOCK.matcher(sql);
        if (block.matches()) {
            StringBuilder b = new StringBuilder();
            for (Matcher m = EXECUTE_IMMEDIATE.matcher(block.group(1)); m.find();) {
                b.append(b.length() == 0 ? "" : ";").append(sql(m.group(1).replace("''", "'"), packages));
            }
            return b.toString();
        }
        if (ALTER_SESSION.matcher(sql).matches() || OPEN_PDB.matcher(sql).matches()) {
            return NO_EFFECT;
        }
        Matcher m = PACKAGE.matcher(sql);
        if (m.matches()) {
            packages.add(m.group(2).toUpperCase(Locale.ROOT));
            return "CREATE SCHEMA IF NOT EXISTS " + m.group(2) + (m.group(1) == null ? "" : " AUTHORIZATION " + m.group(1))
                    + ";COMMENT ON SCHEMA " + m.group(2) + " IS 'PACKAGE'";
        }
        m = PACKAGE_BODY.matcher(sql);
        if (m.matches()) {
            StringBuilder b = new StringBuilder();
            Matcher f = FUNCTION.matcher(m.group(2));
            int end = 0;
            while (f.find()) {
                b.append(b.length() == 0 ? "" : ";").append("CREATE OR REPLACE VIEW ").append(m.group(1)).append('.').append(f.group(1))
                        .append(" AS SELECT ").append(f.group(3)).append(' ').append(f.group(2)).append(' ').append(f.group(4));
                end = f.end();
            }
            if (end > 0 && m.group(2).substring(end).isBlank()) {
                return b.toString();
            }
        }
        m = GRANT_EXECUTE.matcher(sql);
        if (m.matches() && packages.contains(m.group(1).toUpperCase(Locale.ROOT))) {
            return "GRANT SELECT ON SCHEMA " + m.group(1) + " TO " + m.group(2);
        }
        m = PACKAGE_SYNONYM.matcher(sql);
        if (m.matches() && packages.contains(m.group(1).toUpperCase(Locale.ROOT))) {
            return NO_EFFECT;
        }
        m = ADD_PRIMARY_KEY.matcher(sql);
        if (m.matches()) {
            StringBuilder b = new StringBuilder();
            for (String column : m.group(2).split(",")) {
                b.append("ALTER TABLE ").append(m.group(1)).append(" ALTER COLUMN ").append(column.trim()).append(" SET NOT NULL;");
            }
            sql = b + sql;
        }
        sql = PUBLIC_SYNONYM.matcher(sql).replaceFirst("$1SYNONYM PUBLIC.");
        Matcher user = USER.matcher(sql);
        if (user.matches()) {
            boolean create = user.group(1).equalsIgnoreCase("CREATE");
            Matcher password = IDENTIFIED_BY.matcher(sql);
            if (password.find()) {
                String clear = password.group(2) != null ? password.group(2) : password.group(3);
                sql = sql.substring(0, password.start()) + (create ? "" : "SET ") + "PASSWORD '" + clear.replace("'", "''") + "'"
                        + sql.substring(password.end());
            }
            if (create) {
                sql += ";CREATE SCHEMA IF NOT EXISTS " + user.group(2) + " AUTHORIZATION " + user.group(2);
            }
        }
        StringBuilder b = new StringBuilder(sql.length());
        Matcher collate = COLLATE_BINARY.matcher(sql);
        Matcher call = CALL.matcher(sql);
        Matcher sys = SYS_PACKAGE.matcher(sql);
        Matcher link = LINK.matcher(sql);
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
            } else if (Character.isLetter(c) && (i == 0 || "_$#.\"".indexOf(sql.charAt(i - 1)) < 0 && !Character.isLetterOrDigit(sql.charAt(i - 1)))) {
                if (sys.region(i, n).lookingAt()) {
                    i = sys.end();
                    continue;
                }
                if (call.region(i, n).lookingAt() && packages.contains(call.group(1).toUpperCase(Locale.ROOT))) {
                    b.append("(SELECT * FROM ").append(call.group(1)).append('.').append(call.group(2)).append(')');
                    i = call.end();
                    continue;
                }
            } else if (c == '@' && link.region(i, n).lookingAt()) {
                Matcher object = LINKED.matcher(b);
                if (object.find()) {
                    String name = object.group();
                    b.setLength(object.start());
                    b.append("SYS.DB_LINK('").append(link.group(1).replace("\"", "").replace("'", "''")).append("', '")
                            .append(name.replace("'", "''")).append("')");
                    i = link.end();
                    continue;
                }
            }
            b.append(sql, i, end);
            i = end;
        }
        Matcher log = LOG_ERRORS.matcher(b);
        if (log.matches()) {
            String insert = log.group(1);
            StringBuilder logged = new StringBuilder("CALL SYS.LOG_ERRORS('").append(insert.replace("'", "''")).append("', '")
                    .append(log.group(2).replace("'", "''")).append("', ").append(log.group(3) == null ? "NULL" : log.group(3)).append(", ")
                    .append(log.group(4) == null ? "0" : log.group(4).equalsIgnoreCase("UNLIMITED") ? "-1" : log.group(4));
            for (int i = 0; i < insert.length(); i++) {
                char c = insert.charAt(i);
                if (c == '\'' || c == '"') {
                    int close = insert.indexOf(c, i + 1);
                    i = close < 0 ? insert.length() : close;
                } else if (c == '?') {
                    logged.append(", ?");
                }
            }
            return logged.append(')').toString();
        }
        return b.toString();
    }

    /**
     * The target as the given Oracle interface; statements answer getConnection with conn. The SQL
     * they run knows the session.
     */
    static Object wrap(Object target, Class<?> type, Object conn, Session session) {
        return target == null ? null : Proxy.newProxyInstance(OracleDriver.class.getClassLoader(),
                new Class<?>[] {type}, (proxy, m, args) -> invoke(target, conn, session, proxy, m, args));
    }

    private static Object invoke(Object target, Object conn, Session session, Object proxy, Method m, Object[] args) throws Throwable {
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
            if (target instanceof Connection) {
                for (Connection c : session.containers.values()) {
                    c.close();
                }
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
                args[0] = sql(m.getName().equals("nativeSQL") ? (String) args[0] : run(target, session, (String) args[0]), session.packages);
            }
            break;
        default:
            break;
        }
        Object result;
        try {
            result = m.invoke(target instanceof Connection ? session.connection : target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        Class<?> type = m.getReturnType();
        return type == Statement.class ? wrap(result, OracleStatement.class, proxy, session)
                : type == PreparedStatement.class ? wrap(result, OraclePreparedStatement.class, proxy, session)
                : type == CallableStatement.class ? wrap(result, OracleCallableStatement.class, proxy, session)
                : type == ResultSet.class ? wrap(result, OracleResultSet.class, null, session) : result;
    }

    /**
     * Runs the statements that are no SQL of H2's: CREATE PLUGGABLE DATABASE and ALTER SESSION SET
     * CONTAINER, which then have no further effect, CREATE DATABASE LINK, which then commits as
     * DDL does, and the state of a primary key (ADD PRIMARY KEY runs first), which becomes its
     * remarks; the others are left as they are.
     */
    private static String run(Object target, Session session, String sql) throws SQLException {
        Matcher m = SET_CONTAINER.matcher(sql);
        if (m.matches()) {
            session.open(name(m.group(1)));
            return NO_EFFECT;
        }
        m = CREATE_PDB.matcher(sql);
        if (m.matches()) {
            createPluggableDatabase(m.group(1), m.group(2), m.group(3) != null ? m.group(3) : m.group(4), m.group(5), session.login);
            return NO_EFFECT;
        }
        m = CREATE_LINK.matcher(sql);
        if (m.matches()) {
            Connection c = target instanceof Connection ? session.connection : ((Statement) target).getConnection();
            try (PreparedStatement p = c.prepareStatement("INSERT INTO DB_LINKS.LINKS(OWNER, DB_LINK, USERNAME, PASSWORD, HOST) VALUES (?, ?, ?, ?, ?)")) {
                p.setString(1, m.group(1) != null ? "PUBLIC" : c.getMetaData().getUserName());
                p.setString(2, name(m.group(2)));
                p.setString(3, name(m.group(3)));
                p.setString(4, m.group(4).startsWith("\"") ? m.group(4).substring(1, m.group(4).length() - 1) : m.group(4));
                p.setString(5, m.group(5).replace("''", "'"));
                p.executeUpdate();
            }
            return "COMMIT";
        }
        m = PRIMARY_KEY_STATE.matcher(sql);
        if (m.matches()) {
            Connection c = target instanceof Connection ? session.connection : ((Statement) target).getConnection();
            if (m.group(3) != null) {
                try (Statement s = c.createStatement()) {
                    s.execute(sql("ALTER TABLE " + m.group(1) + (m.group(2) == null ? " " : "." + m.group(2) + " ") + m.group(3), session.packages));
                }
            }
            try (PreparedStatement p = c.prepareStatement("SELECT QUOTE_IDENT(CONSTRAINT_SCHEMA) || '.' || QUOTE_IDENT(CONSTRAINT_NAME), REMARKS"
                    + " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE CONSTRAINT_TYPE = 'PRIMARY KEY' AND TABLE_SCHEMA = ? AND TABLE_NAME = ?")) {
                p.setString(1, m.group(2) == null ? c.getSchema() : name(m.group(1)));
                p.setString(2, name(m.group(2) == null ? m.group(1) : m.group(2)));
                try (ResultSet rs = p.executeQuery()) {
                    if (rs.next()) {
                        // ENABLE alone is ENABLE VALIDATE; a word not given keeps the key's state
                        String old = Objects.toString(rs.getString(2), "");
                        String state = " " + m.group(4).trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", " ") + " ";
                        boolean rely = state.contains(" RELY ") || !state.contains(" NORELY ") && old.startsWith("RELY");
                        boolean novalidate = state.contains(" NOVALIDATE ")
                                || !state.contains(" VALIDATE ") && !state.contains(" ENABLE ") && old.endsWith("NOVALIDATE");
                        return "COMMENT ON CONSTRAINT " + rs.getString(1) + " IS '" + ((rely ? "RELY " : "") + (novalidate ? "NOVALIDATE" : "")).trim() + "'";
                    }
                }
            }
        }
        return sql;
    }

    /** An Oracle name as the dictionary keeps it: a quoted one as written, else in upper case. */
    private static String name(String name) {
        return name.startsWith("\"") ? name.substring(1, name.length() - 1) : name.toUpperCase(Locale.ROOT);
    }

    private static synchronized void createPluggableDatabase(String name, String admin, String password, String source, Properties login)
            throws SQLException {
        if (databases().contains(name.toUpperCase(Locale.ROOT))) {
            throw new SQLException("ORA-65012: Pluggable database " + name.toUpperCase(Locale.ROOT) + " already exists", "42000", 65012);
        }
        if (source != null) {
            requireDatabase(source);
        }
        try (Connection from = source == null ? null : open(PREFIX + "@//localhost/" + source, login);
                Connection c = h2(database(name) + CREATE, login); Statement s = c.createStatement()) {
            DATABASES.add(name.toUpperCase(Locale.ROOT));
            if (from == null) {
                s.execute(DICTIONARY);
                admin = quote(name(admin));
                try (PreparedStatement p = c.prepareStatement("CREATE USER " + admin + " PASSWORD ? ADMIN")) {
                    p.setString(1, password);
                    p.execute();
                }
                s.execute("CREATE SCHEMA " + admin + " AUTHORIZATION " + admin);
            } else {
                try (Statement f = from.createStatement(); ResultSet script = f.executeQuery("SCRIPT")) {
                    while (script.next()) {
                        if (!script.getString(1).startsWith("--")) {
                            s.execute(script.getString(1));
                        }
                    }
                }
            }
        }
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
        for (String name : databases()) {
            rs.addRow(name);
        }
        return rs;
    }

    /**
     * SYS.DB_LINK of dictionary.sql, which object@link becomes: the rows of the object, read as the
     * link's user from the database of its service (USING a service name or a connect string).
     */
    public static ResultSet dbLink(Connection c, String link, String object) throws SQLException {
        Properties login = new Properties();
        String using = null;
        try (PreparedStatement p = c.prepareStatement("SELECT USERNAME, PASSWORD, HOST FROM SYS.DB_LINK_LOGINS WHERE UPPER(DB_LINK) = UPPER(?)")) {
            p.setString(1, link);
            try (ResultSet rs = p.executeQuery()) {
                if (rs.next()) {
                    login.setProperty("user", rs.getString(1));
                    login.setProperty("password", rs.getString(2));
                    using = rs.getString(3);
                }
            }
        }
        if (using == null) {
            throw new SQLException("ORA-02019: connection description for remote database not found", "42000", 2019);
        }
        // H2 asks a table function for its columns before it runs it
        boolean columns = c.getMetaData().getURL().startsWith("jdbc:columnlist:");
        try (Connection remote = open(PREFIX + "@" + (using.matches("[\\w$#.]+") ? "//localhost/" + using : using), login);
                Statement s = remote.createStatement();
                ResultSet rs = s.executeQuery("SELECT * FROM " + object + (columns ? " WHERE 1 = 0" : ""))) {
            ResultSetMetaData meta = rs.getMetaData();
            SimpleResultSet rows = new SimpleResultSet();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                rows.addColumn(meta.getColumnLabel(i), meta.getColumnType(i), meta.getPrecision(i), meta.getScale(i));
            }
            while (rs.next()) {
                Object[] row = new Object[meta.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.addRow(row);
            }
            return rows;
        }
    }

    /**
     * DBMS_ERRLOG.CREATE_ERROR_LOG of dictionary.sql: the error log table of a table of the current
     * schema, with Oracle's ORA_ERR_* columns and the table's columns as text; LOB columns cannot
     * be logged and are left out when skipUnsupported is true.
     */
    public static void createErrorLog(Connection c, String table, String errors, String owner, String tablespace, Boolean skipUnsupported)
            throws SQLException {
        table = name(table);
        errors = errors == null ? "ERR$_" + table.substring(0, Math.min(25, table.length())) : name(errors);
        StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(quote(owner == null ? c.getSchema() : name(owner))).append('.')
                .append(quote(errors)).append("(ORA_ERR_NUMBER$ NUMBER, ORA_ERR_MESG$ VARCHAR2(2000), ORA_ERR_ROWID$ VARCHAR2(4000),"
                        + " ORA_ERR_OPTYP$ VARCHAR2(2), ORA_ERR_TAG$ VARCHAR2(2000)");
        int count = 0;
        try (PreparedStatement p = c.prepareStatement("SELECT COLUMN_NAME, DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION")) {
            p.setString(1, c.getSchema());
            p.setString(2, table);
            try (ResultSet rs = p.executeQuery()) {
                for (; rs.next(); count++) {
                    if (!rs.getString(2).endsWith("LARGE OBJECT")) {
                        ddl.append(", ").append(quote(rs.getString(1))).append(" VARCHAR2(4000)");
                    } else if (!Boolean.TRUE.equals(skipUnsupported)) {
                        throw new SQLException("ORA-20069: Unsupported column type(s) found: " + rs.getString(1), "42000", 20069);
                    }
                }
            }
        }
        if (count == 0) {
            throw new SQLException("ORA-00942: table or view does not exist", "42000", 942);
        }
        try (Statement s = c.createStatement()) {
            s.execute(ddl.append(')').toString());
        }
    }

    /**
     * SYS.LOG_ERRORS of dictionary.sql, which INSERT ... LOG ERRORS becomes: inserts the rows of the
     * insert's query with the binds one by one; a row that fails goes into the error log table
     * with its error, the tag and its values, until more than limit rows failed (-1: no limit).
     * Gives the number of rows inserted.
     */
    public static int logErrors(Connection c, String insert, String errors, String tag, int limit, String... binds) throws SQLException {
        Matcher m = INSERT_QUERY.matcher(insert);
        if (!m.matches()) {
            throw new SQLException("ORA-00926: missing VALUES keyword", "42000", 926);
        }
        int inserted = 0;
        int failed = 0;
        try (PreparedStatement query = c.prepareStatement(m.group(3))) {
            for (int i = 0; i < binds.length; i++) {
                query.setString(i + 1, binds[i]);
            }
            try (ResultSet rs = query.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                String columns = m.group(2);
                if (columns == null) {
                    try (Statement s = c.createStatement(); ResultSet target = s.executeQuery("SELECT * FROM " + m.group(1) + " WHERE 1 = 0")) {
                        StringBuilder b = new StringBuilder();
                        for (int i = 1; i <= target.getMetaData().getColumnCount(); i++) {
                            b.append(i == 1 ? "(" : ", ").append(quote(target.getMetaData().getColumnName(i)));
                        }
                        columns = b.append(')').toString();
                    }
                }
                String values = String.join(", ", Collections.nCopies(n, "?"));
                try (PreparedStatement row = c.prepareStatement("INSERT INTO " + m.group(1) + " " + columns + " VALUES (" + values + ")");
                        PreparedStatement error = c.prepareStatement("INSERT INTO " + errors + " (ORA_ERR_NUMBER$, ORA_ERR_MESG$, ORA_ERR_OPTYP$,"
                                + " ORA_ERR_TAG$, " + columns.substring(1) + " VALUES (?, ?, 'I', ?, " + values + ")")) {
                    while (rs.next()) {
                        for (int i = 1; i <= n; i++) {
                            row.setObject(i, rs.getObject(i));
                            error.setString(i + 3, rs.getString(i));
                        }
                        try {
                            inserted += row.executeUpdate();
                        } catch (SQLException e) {
                            if (limit >= 0 && ++failed > limit) {
                                throw e;
                            }
                            error.setInt(1, e.getErrorCode());
                            error.setString(2, e.getMessage().split("\n")[0]);
                            error.setString(3, tag);
                            error.executeUpdate();
                        }
                    }
                }
            }
        }
        return inserted;
    }

    private static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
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
