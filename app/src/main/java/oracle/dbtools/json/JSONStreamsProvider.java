/*
 * Registers, through @Provides, a JSONStreams whose every writer is a new JSONFormatter over the
 * given PrintWriter.
 */
package oracle.dbtools.json;

import java.io.PrintWriter;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;

@Provides
public class JSONStreamsProvider implements JSONStreams {
    @Override
    public JSONWriter jsonWriter(PrintWriter writer) {
        return new JSONFormatter(writer);
    }
}
