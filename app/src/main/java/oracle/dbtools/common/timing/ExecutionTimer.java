/*
 * Starts a measurement, which ends when the returned ExecutionTiming is stopped.
 */
package oracle.dbtools.common.timing;

public interface ExecutionTimer {
	ExecutionTiming start();
}
