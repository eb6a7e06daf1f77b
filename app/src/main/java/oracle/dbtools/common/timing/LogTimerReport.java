/*
 * Turns each reported measurement into a log message carrying the point's name, its start and its
 * duration, and stamps the message with the injected clock's current time.
 */
package oracle.dbtools.common.timing;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

import javax.inject.Inject;

import oracle.dbtools.common.logging.LogMessage;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Logs each measurement at {@link TimingPoint#FINE_TIMING}, in the timing namespace.
 */
@Provides
public class LogTimerReport implements ExecutionTimerReport {
	@Inject
	public LogTimerReport(Clock clock, LogSink sink) {
		this.clock = clock;
		this.sink = sink;
	}

	@Override
	public void report(TimingPoint point, Instant start, Duration duration) {
		// Checking the level first skips building the message when the sink would drop FINE_TIMING
		// anyway.
		if (sink.isLoggable(TimingPoint.FINE_TIMING)) {
			// The message's own time is the moment of logging, after the measurement ended; start
			// keeps the time the measurement began.
			sink.log(new LogMessage.Builder(TimingPoint.FINE_TIMING, clock.instant()).timing(new LogMessage.TimingContext() {
				@Override
				public String name() {
					return point.name();
				}

				@Override
				public Instant start() {
					return start;
				}

				@Override
				public Duration duration() {
					return duration;
				}
			}));
		}
	}

	private final Clock clock;
	private final LogSink sink;
}
