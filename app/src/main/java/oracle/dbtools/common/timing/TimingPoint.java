package oracle.dbtools.common.timing;

import java.util.logging.Level;

/**
 * A named point of execution whose duration is measured.
 */
public class TimingPoint {
	public TimingPoint(String name) {
		this.name = name;
	}

	public String name() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

	private final String name;

	/** The level timing reports are logged at, between FINE and CONFIG. */
	public static final Level FINE_TIMING = new TimingLevel("FINE_TIMING", 600);
}
