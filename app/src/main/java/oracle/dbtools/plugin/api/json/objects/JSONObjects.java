package oracle.dbtools.plugin.api.json.objects;

import java.io.IOException;

/**
 * Reads JSON text into values.
 */
public interface JSONObjects {
    /**
     * A JSONObject for an object, a List for an array, else a String, Number, Boolean or null.
     */
    Object read(String text) throws IOException;
}
