/*
 * Maps each JSONWriter call onto one Jackson JsonGenerator over the Writer. Every call runs
 * through write, which performs one generator step and flushes only once the generator is back at
 * root level.
 */
package oracle.dbtools.json;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import oracle.dbtools.plugin.api.json.JSONWriter;

/**
 * Writes JSON text to a Writer, and flushes it once the outermost value is complete.
 */
public class JSONFormatter implements JSONWriter {
    public JSONFormatter(Writer writer) {
        try {
            // Created once and never closed here. An IOException is rethrown unchecked, as in
            // every call.
            json = FACTORY.createGenerator(writer);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void startObject() {
        write(JsonGenerator::writeStartObject);
    }

    @Override
    public void endObject() {
        write(JsonGenerator::writeEndObject);
    }

    @Override
    public void startArray() {
        write(JsonGenerator::writeStartArray);
    }

    @Override
    public void endArray() {
        write(JsonGenerator::writeEndArray);
    }

    @Override
    public void propertyName(String name) {
        write(g -> g.writeFieldName(name));
    }

    @Override
    public void property(String name, String value) {
        write(g -> g.writeStringField(name, value));
    }

    @Override
    public void value(Object value) {
        write(g -> g.writeObject(value));
    }

    private void write(Step step) {
        try {
            step.write(json);
            // For example, after startObject, propertyName and value the context is inside the
            // object. endObject returns it to root and the text is flushed.
            if (json.getOutputContext().inRoot()) {
                json.flush();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Lets the steps be lambdas that throw IOException, which the java.util.function types do not
     * allow.
     */
    private interface Step {
        void write(JsonGenerator json) throws IOException;
    }

    private static final JsonFactory FACTORY = new JsonFactory();
    private final JsonGenerator json;
}
