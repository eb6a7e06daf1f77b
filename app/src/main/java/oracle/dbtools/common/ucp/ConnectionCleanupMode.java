package oracle.dbtools.common.ucp;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import oracle.ucp.jdbc.LabelableConnection;

/**
 * What closing a pooled connection does to its session, as recorded in the connection's cleanup
 * label: NONE leaves it, RESET resets package state, DISPOSE ends the proxy session.
 */
public enum ConnectionCleanupMode {
	NONE, RESET, DISPOSE;

	/**
	 * The mode labelled on the connection; NONE when it has no cleanup label.
	 */
	public static ConnectionCleanupMode from(final Connection conn) throws SQLException {
		final Properties labels = ((LabelableConnection) conn).getConnectionLabels();
		final String mode = labels == null ? null : labels.getProperty(Connections.CLEANUP_LABEL);
		try {
			return mode == null ? NONE : valueOf(mode);
		} catch (IllegalArgumentException e) {
			throw new SQLException("Unknown cleanup mode: " + mode, e);
		}
	}
}
