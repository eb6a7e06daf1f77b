package oracle.dbtools.entrypoint;

import java.time.Clock;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.logging.LogMessage;
import oracle.dbtools.common.logging.LogNamespace;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.common.logging.SystemLogSink;

/**
 * Registers a process state in a scope: the state itself, its clock, and a log sink over its
 * error stream at the level the system properties configure.
 */
public final class EntryPointSink {
	private EntryPointSink(SystemState state) {
		this.state = state;
	}

	public static EntryPointSink using(SystemState state) {
		return new EntryPointSink(state);
	}

	public Services.Builder inject(Services.Builder services) {
		final LogMessage.SinkContext context = LogMessage.sinkContext(LogNamespace.PRODUCT.level(state.getProperties()))
				.clock(state.clock()).build();
		return services.set(SystemState.class, state).set(Clock.class, state.clock())
				.set(LogSink.class, SystemLogSink.using(context, state.err()));
	}

	private final SystemState state;
}
