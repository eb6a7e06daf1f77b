package oracle.dbtools.plugin.api.cmdline;

import java.util.Map;

/**
 * A command of the command line. The values hold its options and arguments under their names.
 */
public interface CommandProvider {
    void execute(Map<String, Object> values) throws Exception;
}
