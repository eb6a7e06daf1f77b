/*
 * Gives code running outside any scope a log that writes to standard error, and lets callers
 * change its level at run time. LOG and SINK never change; SINK forwards every call to the
 * volatile sink field. level() can therefore swap in a sink built for the new level, and every
 * holder of LOG or SINK sees it at once.
 */
package oracle.dbtools.common.di;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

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

    /**
     * Sets the level of this log, of the product's JDK logger and of the handlers it writes to.
     */
    public static void level(Level level) {
        sink = sink(level);
        LogNamespace.PRODUCT.logger().setLevel(level);
        // Walks up the logger tree only while records are passed on to parent handlers. Every
        // handler that can receive the product's records then gets the new level, since a handler
        // left at a stricter level would still drop them.
        for (Logger logger = LogNamespace.PRODUCT.logger(); logger != null; logger = logger.getUseParentHandlers() ? logger.getParent() : null) {
            for (Handler handler : logger.getHandlers()) {
                handler.setLevel(level);
            }
        }
    }

    private static LogSink sink(Level level) {
        return SystemLogSink.using(LogMessage.sinkContext(level).build(), System.err);
    }

    /**
     * Starts at the level read from the system properties for the product namespace. It is
     * volatile so that a swap made by level() is seen by other threads.
     */
    private static volatile LogSink sink = sink(LogNamespace.PRODUCT.level(System.getProperties()));
    private static final LogSink SINK = new LogSink() {
        @Override
        public LogMessage.SinkContext context() {
            return sink.context();
        }

        @Override
        public LogSink log(LogMessage.Builder message) {
            sink.log(message);
            return this;
        }
    };
    private static final Log LOG = new LogPipe(Clocks.defaultClock(), SINK);

}
