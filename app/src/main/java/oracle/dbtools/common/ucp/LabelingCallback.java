/*
 * The pool scores candidate connections with cost and then uses configure to bring the chosen
 * connection's labels in line with the request. Both methods compare the requested and current
 * labels key by key through differs, where a missing label equals a missing one. configure changes
 * the container through Connections and rewrites the cleanup label that ConnectionCleanupMode.from
 * reads. A failed configure step is retried while the RetryStrategy agrees.
 */
package oracle.dbtools.common.ucp;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import oracle.dbtools.common.concurrent.RetryStrategy;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.ConnectionLabelingCallback;
import oracle.ucp.jdbc.LabelableConnection;

/**
 * Lets the pool reuse a connection whose labels differ from the ones asked for: the cost of
 * reuse grows with the cleanup mode, container and schema that must change, and configure
 * switches the container and cleanup mode. A connection of another schema, or one asked for a
 * schema of the blacklist, is not reused.
 */
class LabelingCallback implements ConnectionLabelingCallback {
	LabelingCallback(final Log log, final Connections connections, final RetryStrategy retries, final Set<String> schemaBlacklist) {
		this.log = log;
		this.connections = connections;
		this.retries = retries;
		this.schemaBlacklist = schemaBlacklist;
	}

	@Override
	public int cost(final Properties requested, final Properties current) {
		// Integer.MAX_VALUE marks the connection as unusable for the request; a schema missing on
		// both sides still counts as a match.
		if (isBlacklisted(requested) || differs(requested, current, Connections.SCHEMA_LABEL)) {
			return Integer.MAX_VALUE;
		}
		// Example: same schema, but a different container and cleanup mode, gives
		// CLEANUP_MODE_COST + CONTAINER_SWITCH_COST; all three labels equal gives 0.
		int cost = 0;
		if (differs(requested, current, Connections.CLEANUP_LABEL)) {
			cost += Connections.CLEANUP_MODE_COST;
		}
		if (differs(requested, current, Connections.CONTAINER_LABEL)) {
			cost += Connections.CONTAINER_SWITCH_COST;
		}
		return cost;
	}

	@Override
	public boolean configure(final Properties requested, final Object connection) {
		// Refuses the same requests that cost prices at MAX_VALUE, plus objects that cannot carry
		// labels.
		if (isBlacklisted(requested) || !(connection instanceof LabelableConnection)) {
			return false;
		}
		final Connection conn = (Connection) connection;
		// Loops until the connection is configured, the request is refused, or the retry strategy
		// declines; attempt starts at 1 and is passed to the strategy with each exception.
		for (int attempt = 1;; attempt++) {
			try {
				final Properties current = ((LabelableConnection) conn).getConnectionLabels();
				// Labels are re-read on each attempt, so the schema check always sees the
				// connection's present state.
				if (differs(requested, current, Connections.SCHEMA_LABEL)) {
					return false;
				}
				final String container = label(requested, Connections.CONTAINER_LABEL);
				if (differs(requested, current, Connections.CONTAINER_LABEL)) {
					// When the request names no container, the session switches back to CDB_ROOT.
					this.connections.setContainer(conn, container == null ? Connections.CDB_ROOT : container);
				}
				final String mode = label(requested, Connections.CLEANUP_LABEL);
				// The cleanup label is made to match the request exactly: when none is asked for
				// it is removed, so ConnectionCleanupMode.from then reads NONE.
				if (mode == null) {
					((LabelableConnection) conn).removeConnectionLabel(Connections.CLEANUP_LABEL);
				} else {
					((LabelableConnection) conn).applyConnectionLabel(Connections.CLEANUP_LABEL, mode);
				}
				return true;
			} catch (final SQLException e) {
				this.log.fine(e);
				// Without a retry strategy, any SQLException ends configure with false.
				if (this.retries == null || !this.retries.retry(attempt, e)) {
					return false;
				}
			}
		}
	}

	private boolean isBlacklisted(final Properties requested) {
		final String schema = label(requested, Connections.SCHEMA_LABEL);
		// A request without a schema label is never blacklisted, and a null blacklist blocks
		// nothing.
		return schema != null && this.schemaBlacklist != null && this.schemaBlacklist.contains(schema);
	}

	private static boolean differs(final Properties requested, final Properties current, final String key) {
		return !Objects.equals(label(requested, key), label(current, key));
	}

	private static String label(final Properties labels, final String key) {
		return labels == null ? null : labels.getProperty(key);
	}

	private final Log log;
	private final Connections connections;
	private final RetryStrategy retries;
	private final Set<String> schemaBlacklist;
}
