/*
 * Keeps one entry per pool identifier in a ConcurrentHashMap. Because the loader runs inside
 * compute, concurrent callers for one pool wait for a single load instead of loading twice.
 * Locators that differ only in container or schema share an entry, because the key is the
 * pool-only identifier. A valid pool never expires, and destroy and close only forget entries;
 * they do not close the pools.
 */
package oracle.dbtools.common.config.db;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.common.functions.MaybeValid;
import oracle.dbtools.common.timing.TimingClock;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.plugin.api.conf.TimeDuration;

/**
 * Pools by identifier, each loaded once. A pool that failed to load, or had no settings, is
 * loaded again once the retry duration has passed.
 */
public class RefreshablePoolDataSources<T> {

    /**
     * Loads the pool of a locator; null when it has no settings.
     */
    public interface Loader<T> {
        T load(JDBCPoolLocator locator) throws Exception;
    }

    private final TimingClock clock;
    private final Loader<T> loader;
    private final TimeDuration retry;
    private final Map<DataSourceIdentifier, Entry<T>> pools = new ConcurrentHashMap<>();

    public RefreshablePoolDataSources(final TimingClock clock, final Loader<T> loader, final TimeDuration retry) {
        this.clock = clock;
        this.loader = loader;
        this.retry = retry;
    }

    public MaybeValid<T> pool(final JDBCPoolLocator locator) {
        return pools.compute(locator.id().poolIdentifier(), (id, e) -> e == null || e.expired() ? load(locator) : e).pool;
    }

    public void destroy(final DataSourceIdentifier id) {
        pools.remove(id);
    }

    public void close() {
        pools.clear();
    }

    private Entry<T> load(final JDBCPoolLocator locator) {
        try {
            final T pool = loader.load(locator);
            // A null from the loader is cached as not present and, like a failure, is retried only
            // after retryAt; with a 30 s retry, a failure at time t is loaded again on the first
            // request after t plus 30 s.
            return new Entry<>(pool == null ? MaybeValid.notPresent() : MaybeValid.valid(pool), clock.instant().plusMillis(retry.toMillis()));
        } catch (final Exception e) {
            return new Entry<>(MaybeValid.invalid(e), clock.instant().plusMillis(retry.toMillis()));
        }
    }

    private final class Entry<P> {
        final MaybeValid<P> pool;
        final Instant retryAt;

        Entry(final MaybeValid<P> pool, final Instant retryAt) {
            this.pool = pool;
            this.retryAt = retryAt;
        }

        boolean expired() {
            // isAfter is strict, so a request at exactly retryAt still gets the cached failure.
            return pool.validity() != MaybeValid.Validity.VALID && clock.instant().isAfter(retryAt);
        }
    }
}
