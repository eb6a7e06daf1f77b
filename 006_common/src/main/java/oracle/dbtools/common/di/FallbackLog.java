package oracle.dbtools.common.di;

import oracle.dbtools.common.logging.LogMessage;
import oracle.dbtools.common.logging.LogNamespace;
import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.common.logging.SystemLogSink;
import oracle.dbtools.common.timing.Clocks;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The log used where no scope is at hand: the JDK logger of the product namespace.
 */
public final class FallbackLog {
    private FallbackLog() {
    }

    public static Log log() {
        return LOG;
    }

    public static LogSink sink() {
        return SINK;
    }

    private static final LogSink SINK = SystemLogSink.using(
        LogMessage.sinkContext(LogNamespace.PRODUCT.level(System.getProperties())).build(), System.err);
    private static final Log LOG = new LogPipe(Clocks.defaultClock(), SINK);

}
