package oracle.dbtools.common.pools;

/**
 * Where a pool's settings come from.
 */
public enum PoolType {
    /** A pool folder of the configuration. */
    LOCAL,
    /** A pool that the remote configuration service describes. */
    REMOTE,
    /** A pool of the PL/SQL gateway, as older configurations named them. */
    PLSQL;

    public boolean isLegacy() {
        return this == PLSQL;
    }
}
