package oracle.dbtools.common.concurrent;

/**
 * Decides whether a failed attempt is tried again.
 */
public interface RetryStrategy {
    /**
     * @param attempt the number of the attempt that failed, from 1
     */
    boolean retry(int attempt, Exception failure);
}
