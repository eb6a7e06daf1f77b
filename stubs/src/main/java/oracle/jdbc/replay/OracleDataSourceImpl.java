// Stand-in for Oracle's JDBC driver class oracle.jdbc.replay.OracleDataSourceImpl (application continuity).
package oracle.jdbc.replay;

/**
 * The replay data source. The in-process database stand-in loses no connections, so there is
 * nothing to replay and it connects as the plain data source does.
 */
public class OracleDataSourceImpl extends oracle.jdbc.pool.OracleDataSource {
}
