/*
 * Times one point: start takes the wall-clock start and a nanoTime mark, and the returned timing's
 * stop hands both to the report.
 */
package oracle.dbtools.common.timing;

import java.time.Duration;
import java.time.Instant;

public class ExecutionTimerImpl implements ExecutionTimer {
	public ExecutionTimerImpl(ExecutionTimerReport report, TimingPoint point) {
		this.report = report;
		this.point = point;
	}

	@Override
	public ExecutionTiming start() {
		final Instant start = Instant.now();
		// The duration comes from nanoTime rather than the wall clock, so clock adjustments during
		// the run don't skew it.
		final long begin = System.nanoTime();
		return () -> report.report(point, start, Duration.ofNanos(System.nanoTime() - begin));
	}

	private final ExecutionTimerReport report;
	private final TimingPoint point;
}
