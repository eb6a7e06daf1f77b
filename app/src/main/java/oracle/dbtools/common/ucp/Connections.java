package oracle.dbtools.common.ucp;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import javax.inject.Inject;

import oracle.dbtools.common.concurrent.RetryStrategy;
import oracle.dbtools.common.logging.GlobalLog;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.OracleConnection;
import oracle.ucp.ConnectionLabelingCallback;
import oracle.ucp.jdbc.LabelableConnection;
import oracle.ucp.jdbc.ValidConnection;

/**
 * Utility methods for working with {@link Connection}s.
 * <p>
 * {@link #close(Connection) Close} cleans up the session state of a connection before closing it:
 * </p>
 * <dl>
 * <dt>Client identifiers, etc</dt>
 * <dd>The close method explicitly sets to {@code null} the OCSID client identifier, action, module and
 * execution context id.</dd>
 * <dt>Proxy session</dt>
 * <dd>In the {@link ConnectionCleanupMode#DISPOSE DISPOSE} cleanup mode the close method terminates any
 * proxy session that may be in effect.</dd>
 * <dt>Package state</dt>
 * <dd>In cleanup modes other than DISPOSE and NONE the close method will reset package state.</dd>
 * </dl>
 * <p>
 * Connections that are already closed, or whose cleanup fails, are marked invalid.
 * </p>
 */
@Provides
public class Connections {
	
    /**
     * Factory method for the connection labeling callback.
     * 
     * @param retries
     *            The retry strategy used by the callback.
     * @param schemaBlacklist
     *            The schemas the callback must not connect as.
     * @return The callback.
     */
	public ConnectionLabelingCallback callback(final RetryStrategy retries, final Set<String> schemaBlacklist) {
		// The callback shares this instance's log and uses this instance for its connection
		// operations.
		return new LabelingCallback(this.log, this, retries, schemaBlacklist);
	}

	/**
	 * Cleanup mode label value.
	 * 
	 * @param labels The connection labels
	 * @param mode The cleanup mode to apply.
	 */
	Properties cleanupModeLabel(final Properties labels, final ConnectionCleanupMode mode) {
		// A null mode and NONE both return the very same Properties object. Any other mode returns
		// a sorted copy with the cleanup key added, leaving the caller's labels untouched.
		if (mode != null && ConnectionCleanupMode.NONE != mode) {
			final Properties modified = new SortedProperties(labels);
			modified.put(CLEANUP_LABEL, mode.toString());
			return modified;
		}
		return labels;
	}
    
	/**
	 * Clean up and close the connection. If cleanup fails the connection is evicted.
	 * 
	 * @see Connection#close()
	 */
	public void close(final Connection conn) {
		Objects.requireNonNull(conn);
		try {
			
			// A failed closed-check counts as open, so cleanup is still attempted.
			final boolean closed = isClosed(conn);		
			if (closed) {
				// No statements can run on a closed connection, so it is only marked invalid and
				// not cleaned.
				markInvalid(conn);
			} else {
				this.cleanup(conn);
			}
			
			// Close runs whether or not cleanup happened. Close failures are only logged and do
			// not lead to eviction.
			try {
				conn.close();
			} catch (final SQLException e) {
				this.log.fine(e);
			} catch (final Throwable t) {
				this.log.warning(t);
			}
		} catch (final RuntimeException ex) {
			// Only a RuntimeException from the steps above leads here. A null mode in cleanup
			// would raise NullPointerException from the switch and end up evicted this way.
			this.log.fine(ex);
			evict(conn);
		}
	}
	
	public boolean isProxied(final Connection conn) {
		// A null connection, or one that neither is nor wraps an OracleConnection, reports false.
		if (conn != null && JDBCTypes.isInstanceOf(OracleConnection.class, conn)) {
			return JDBCTypes.downcast(conn, OracleConnection.class).isProxySession();
		}
		return false;
	}
	
	/**
	 * Properties to label a session with its container and schema.
	 */
	public Properties label(final String container, final String schema) {
		// A null container or schema leaves its key out, so both null gives an empty label set.
		final Properties label = new SortedProperties();
		if (container != null) {
			label.put(CONTAINER_LABEL, container);
		}
		if (schema != null) {
			label.put(SCHEMA_LABEL, schema);
		}
		return label;
	}
	
	/**
	 * Clear the OCSID client identifier, action, module and execution context id of the connection.
	 * 
	 * @param conn
	 *            The connection to purge client state information from.
	 */
	public void purgeClientInfo(final Connection conn) {
		// Non-Oracle connections are left untouched. The four keys share one try, so a failure on
		// one skips the ones after it.
		if (JDBCTypes.isInstanceOf(OracleConnection.class, conn)) {
			try {
				conn.setClientInfo(CLIENT_ID, null);
				conn.setClientInfo(ACTION, null);
				conn.setClientInfo(MODULE, null);
				conn.setClientInfo(ECID, null);
			} catch (final SQLException e) {     	                        // setClientInfo declares SQLClientInfoException
				this.log.fine(e);
			}
		}
	}

	/**
	 * Close the proxy session being used by {@code conn} if there is one.
	 * 
	 * @param conn
	 *            The connection who's proxy session is to be ended.
	 * @return {@code true} if a proxy session was closed, {@code false} otherwise.
	 */
	boolean closeProxySession(final Connection conn) {
		if (!JDBCTypes.isInstanceOf(OracleConnection.class, conn)) {
			return false;
		}

		try {
			// Proxies are based on interfaces so are safe to downcast to sub-interface
			final OracleConnection oconn = JDBCTypes.downcast(conn, OracleConnection.class);

			// The schema label is removed only after the proxy session closes. On SQLException the
			// label stays and false is returned.
			oconn.close(OracleConnection.PROXY_SESSION);

			// remove our own thing
			if (conn instanceof LabelableConnection) {
				((LabelableConnection) conn).removeConnectionLabel(SCHEMA_LABEL);
			}
			return true;
		} catch (final SQLException e) {
			this.log.fine(e);
		}

		return false;
	}
	
	/**
	 * The connection is marked invalid before close, so it is already flagged when it reaches
	 * close.
	 */
	void evict(final Connection conn) {
		try {
			markInvalid(conn);
			conn.close();
		} catch (final SQLException e) {
			this.log.fine(e);
		}
	}

	/**
	 * Connections that are not ValidConnection always report valid. A failed validity check counts
	 * as invalid.
	 */
	boolean isInvalid(final Connection conn) {
		if (conn instanceof ValidConnection) {
			try {
				return !((ValidConnection) conn).isValid();
			} catch (final SQLException e) {
				this.log.fine(e);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Mark a connection as broken / invalid.
	 */
	void markInvalid(final Connection conn) {
		Objects.requireNonNull(conn);
		
		if (conn instanceof ValidConnection) {
			try {
				((ValidConnection) conn).setInvalid();
			} catch (final SQLException e) {
				this.log.fine(e);
			} catch (final Throwable t) {
				this.log.warning(t);
			}
		}
	}
	
	/**
	 * Set the container our connection is in and track it with a connection label.
	 * 
	 * @param conn
	 *            The connection.
	 * @param container
	 *            The container to select.
	 */
	public void setContainer(final Connection conn, final String container) throws SQLException {
		// A null container or a non-Oracle connection makes this a no-op.
		if (container != null && JDBCTypes.isInstanceOf(OracleConnection.class, conn)) {
			// a double quote would end the quoted identifier
			if (container.indexOf('"') >= 0) {
				throw new SQLException("Invalid container name: " + container);
			}
			PreparedStatement stmt = null;
			try {
				// MessageFormat inserts the name as is, e.g. "PDB1" gives: alter session set
				// container = "PDB1".
				final String text = MessageFormat.format(SET_CONTAINER, container);
				stmt = conn.prepareStatement(text);
				stmt.execute();

				// The root container match ignores case and clears the label instead of setting
				// it, so root is the unlabelled state.
				if (CDB_ROOT.equalsIgnoreCase(container)) {
					((LabelableConnection) conn).removeConnectionLabel(CONTAINER_LABEL);
				} else {
					((LabelableConnection) conn).applyConnectionLabel(CONTAINER_LABEL, container);
				}
			} finally {
				Closeables.close(stmt);
			}
		}
	}
	
	/**
	 * Obtain the url associated with the connection. Failure to obtain one will result in an "unknown"
	 * value.
	 * 
	 * @param conn
	 *            The connection.
	 * @return The connection url, or {@literal unknown} if the url is not readable.
	 */
	String url(final Connection conn) {
		// A null connection or a metadata failure both give "unknown".
		String url = "unknown";
		if (conn != null) {
			try {
				url = conn.getMetaData().getURL();
			} catch (final SQLException e) {
				url = "unknown";
			}
		}
		return url;
	}
	
	private void cleanup(final Connection conn) {
		this.purgeClientInfo(conn);
		
		// Client info is purged on every connection, but mode-based cleanup applies only to
		// connections that are both Oracle and labelable.
		if (JDBCTypes.isInstanceOf(OracleConnection.class, conn) && conn instanceof LabelableConnection) {
			try {
				ConnectionCleanupMode mode = ConnectionCleanupMode.from(conn);
	
				// DISPOSE ends the proxy session without resetting package state, NONE does
				// nothing, and every other mode resets package state.
				switch (mode) {
				case DISPOSE:
					// dispose ends the proxy session
					this.closeProxySession(conn);
					break;
				case NONE:
					break;
				default:
					this.resetPackageState(conn);
					break;
				}
			} catch (final SQLException e) {
				// A failed cleanup step is only logged. The caller still closes the connection
				// normally.
				this.log.fine(e);
			}
		}
	}
	
	/**
	 * Detect closed connections, treating a failed check as not closed.
	 * 
	 * @return {@code true} if the connection is closed, false otherwise.
	 */
	private boolean isClosed(final Connection conn) {
		// Returning false on failure makes close() try cleanup rather than skip it.
		try {
			return conn.isClosed();
		} catch (final SQLException e) {
			this.log.fine(e);
		}
		return false;
	}
	
	private void resetPackageState(final Connection conn) throws SQLException {
		// The reset block ends with commit, so any pending transaction on the connection is
		// committed too.
		try (final CallableStatement stmt = conn.prepareCall(PKG_RESET_STMT)) {
			stmt.execute();
		}
	}

	/* ==================== instance management ==================== */

	private static final Connections INSTANCE = new Connections(GlobalLog.getInstance());
	
	/**
	 * Obtain the global Connections handle.
	 * 
	 * @return The global Connections handle.
	 */
	public static Connections getInstance() {
		// The shared instance logs to the global log. Injected instances use their own log.
		return INSTANCE;
	}
	
    @Inject
    public Connections(final Log log) {
        this.log = log;
    }
    
    /* ========================= Constants ======================= */
    
	/** Label key for marking connection automatic cleanup mode. */
	static final String CLEANUP_LABEL = "oracle.dbtools.jdbc.label.cleanup";
	
	/** Label key for marking connection container. */
	static final String CONTAINER_LABEL = "oracle.dbtools.jdbc.label.container";
	
	/** Label key for marking connection schema. */
	static final String SCHEMA_LABEL = "oracle.dbtools.jdbc.label.schema";
	
	
	/** Relative cost of applying/removing connection cleanup mode. */
	static final int CLEANUP_MODE_COST = 1;

	/** Relative cost of switching container. */
	static final int CONTAINER_SWITCH_COST = 7;
	
	/** Relative cost of connect as clause. */
	static final int PROXY_CONNECT_COST = 11;
	
	/* ========================= Instance ======================== */

	private static final String SET_CONTAINER = "alter session set container = \"{0}\"";

	/** The DBMS state reset statement constant. */
	private static final String PKG_RESET_STMT = 
			"begin\n dbms_session.modify_package_state(dbms_session.reinitialize);\n commit; \nend;";

	
    /**
     * The logging service.
     */
	private final Log log;
	
	/**
	 * Compared with equalsIgnoreCase in setContainer.
	 */
	static final String CDB_ROOT = "CDB$ROOT";
	
	/** Client info attribute key. */
	private static final String ACTION = "OCSID.ACTION";
	
	/** Client info attribute key. */
	private static final String CLIENT_ID = "OCSID.CLIENTID";

	/** Client info attribute key. */
	private static final String ECID = "OCSID.ECID";

	/** Client info attribute key. */
	private static final String MODULE = "OCSID.MODULE";

}
