package oracle.dbtools.json;

/**
 * How JSONBuilder renders; the default is the only one.
 */
public final class JSONOptions {
    private JSONOptions() {
    }

    public static final JSONOptions DEFAULT_JSON_OPTIONS = new JSONOptions();
}
