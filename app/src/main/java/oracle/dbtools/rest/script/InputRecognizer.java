package oracle.dbtools.rest.script;

import java.io.IOException;

import oracle.dbtools.rest.script.model.Script;

/**
 * Reads a request body as a script.
 */
public interface InputRecognizer {
    Script getScript() throws IOException;
}
