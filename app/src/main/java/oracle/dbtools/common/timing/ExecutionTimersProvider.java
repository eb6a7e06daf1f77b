package oracle.dbtools.common.timing;

import java.time.Clock;

import javax.inject.Inject;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * A factory for {@link ExecutionTimers} implementations that is suitable for
 * dependency injection containers.
 * 
 */
@Provides
@Service
public class ExecutionTimersProvider implements ExecutionTimers {
	
    /** The global timer report sink. */
	private static final ExecutionTimerReport LOGGER = new LogTimerReport(Clock.systemUTC(), FallbackLog.sink());

    
    /**
     * A mutable builder for an {@link ExecutionTimersProvider}.
     */
	private static final class Builder implements ExecutionTimers.Builder {
		
		private ExecutionTimerReport report;

		/**
		 * Prepare to modify the given timers instance.
		 * 
		 * @param existing The existing timers to modify.
		 */
		public Builder(final ExecutionTimersProvider existing) {
			// The builder starts from the existing report, so build() without a report() call
			// gives a provider with the same sink. The existing instance is never modified.
			this.report = existing.report;
		}

		@Override
		public ExecutionTimersProvider build() {
			return new ExecutionTimersProvider(this.report);
		}

		@Override
		public Builder report(final ExecutionTimerReport report) {
			this.report = report;
			return this;
		}
		
	}

	/** The sink to send timer reports to. */
	private final ExecutionTimerReport report;
	
	/**
	 * Create a new instance. The fallback logging service is used for timer
	 * reports.
	 */
	public ExecutionTimersProvider() {
		// Every instance made with this constructor shares the one static LOGGER, which stamps
		// reports with the UTC system clock.
		this(LOGGER);
	}	
	
	/**
	 * Create a new instance. The DI container injects the specified timer report
	 * sink.
	 * 
	 * @param report The timer report sink.
	 */
	@Inject
	ExecutionTimersProvider(final ExecutionTimerReport report) {
		this.report = report;
	}
	
	@Override
	public ExecutionTimers.Builder modify() {
		return new Builder(this);
	}

	@Override
	public ExecutionTimerReport report() {
		return this.report;
	}
	
	@Override
	public ExecutionTimer timer(final TimingPoint timingPoint) {
		// Each call makes a new timer bound to this provider's report sink. Timers are not cached
		// per timing point.
		return new ExecutionTimerImpl(this.report, timingPoint);
	}
	
}
