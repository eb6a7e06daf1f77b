package oracle.dbtools.common.timing;

/**
 * Makes timers that report to one sink.
 */
public interface ExecutionTimers {
	Builder modify();

	ExecutionTimerReport report();

	ExecutionTimer timer(TimingPoint timingPoint);

	interface Builder {
		ExecutionTimers build();

		Builder report(ExecutionTimerReport report);
	}
}
