package oracle.dbtools.common.stmt.jdbc;

import java.util.Map;

/**
 * The values a BindableCall gave back, by name in any case.
 */
public final class BindableCallResults {
    BindableCallResults(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String name) {
        return values.get(name);
    }

    private final Map<String, Object> values;
}
