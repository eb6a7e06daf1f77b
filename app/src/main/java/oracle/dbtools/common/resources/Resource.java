package oracle.dbtools.common.resources;

import java.io.IOException;
import java.io.InputStream;

/**
 * Content that can be read, each time from its start.
 */
public interface Resource {
    InputStream inputStream() throws IOException;
}
