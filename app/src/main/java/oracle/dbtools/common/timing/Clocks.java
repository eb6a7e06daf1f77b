/*
 * Gives the program's default clock, which is the system clock in UTC.
 */
package oracle.dbtools.common.timing;

import java.time.Clock;

public final class Clocks {
	private Clocks() {
	}

	public static Clock defaultClock() {
		return Clock.systemUTC();
	}
}
