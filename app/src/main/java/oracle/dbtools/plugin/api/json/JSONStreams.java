package oracle.dbtools.plugin.api.json;

import java.io.PrintWriter;

/**
 * Makes JSON writers over text streams.
 */
public interface JSONStreams {
    JSONWriter jsonWriter(PrintWriter writer);
}
