/*
 * The sink that each finished measurement is handed to.
 */
package oracle.dbtools.common.timing;

import java.time.Duration;
import java.time.Instant;

/**
 * Receives the measured durations.
 */
public interface ExecutionTimerReport {
	void report(TimingPoint point, Instant start, Duration duration);
}
