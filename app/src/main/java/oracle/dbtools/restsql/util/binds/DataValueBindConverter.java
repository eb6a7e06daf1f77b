/*
 * Maps each bind's name to its value, keeping the order of the bind list.
 */
package oracle.dbtools.restsql.util.binds;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.rest.script.model.bind.SQLBind;

/**
 * The values of binds by their names.
 */
public class DataValueBindConverter {
    public DataValueBindConverter(List<SQLBind> binds) {
        this.binds = binds;
    }

    public Map<String, Object> convertToMap() {
        Map<String, Object> values = new LinkedHashMap<>();
        for (SQLBind bind : binds) {
            // A repeated name keeps its first position but takes the later value.
            values.put(bind.getName(), bind.getValue());
        }
        return values;
    }

    private final List<SQLBind> binds;
}
