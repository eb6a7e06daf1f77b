/*
 * Logging contract for plugins. get ignores its type argument and returns FallbackLog.log(), so
 * the class passed selects no separate log. INFO aliases the level from java.util.logging.
 */
package oracle.dbtools.plugin.api.logging;

import java.util.logging.Level;

import oracle.dbtools.common.di.FallbackLog;

public interface Log {
    Level INFO = Level.INFO;

    /**
     * The log of code that has none injected: the product's fallback log.
     */
    static Log get(Class<?> type) {
        return FallbackLog.log();
    }

    boolean isLoggable(Level level);

    void fine(String msg);

    void fine(Throwable t);

    void finer(Throwable t);

    void finest(String msg);

    void finest(Throwable t);

    void info(String msg);

    void severe(String msg);

    void severe(Throwable t);

    void warning(String msg);

    void warning(Throwable t);
}
