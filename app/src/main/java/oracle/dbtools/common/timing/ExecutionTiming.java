package oracle.dbtools.common.timing;

/**
 * A running measurement; stop reports it.
 */
public interface ExecutionTiming {
	void stop();
}
