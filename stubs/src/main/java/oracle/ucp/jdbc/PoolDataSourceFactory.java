// Stand-in for UCP's factory class oracle.ucp.jdbc.PoolDataSourceFactory.
package oracle.ucp.jdbc;

public class PoolDataSourceFactory {

    public static PoolDataSource getPoolDataSource() {
        return new PoolDataSourceImpl();
    }
}
