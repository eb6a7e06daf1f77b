package oracle.dbtools.jdbc.pools;

/**
 * Limits the resources that the requests of a pool can reach; {@link #NONE} limits none.
 */
public interface JDBCPoolFilter {
	JDBCPoolFilter NONE = new JDBCPoolFilter() {
		@Override
		public String toString() {
			return "NONE";
		}
	};
}
