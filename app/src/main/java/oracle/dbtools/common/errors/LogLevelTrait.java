package oracle.dbtools.common.errors;

import java.util.logging.Level;

/**
 * An error that says at which level it is logged.
 */
public interface LogLevelTrait {
    Level logLevel();
}
