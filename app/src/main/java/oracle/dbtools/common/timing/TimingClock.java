package oracle.dbtools.common.timing;

import java.time.Clock;
import java.time.Instant;

import javax.inject.Singleton;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The clock that pools are timed by: when they were made, when a failed one is tried again.
 */
@Provides
@Singleton
public class TimingClock {
	private final Clock clock = Clocks.defaultClock();

	public Instant instant() {
		return clock.instant();
	}
}
