package oracle.dbtools.common.timing;

import java.util.logging.Level;

/**
 * The log levels of timing reports; they go to the timing namespace.
 */
public class TimingLevel extends Level {
	TimingLevel(String name, int value) {
		super(name, value);
	}

	public static boolean isTimingLevel(Level level) {
		return level instanceof TimingLevel;
	}

	private static final long serialVersionUID = 1L;
}
