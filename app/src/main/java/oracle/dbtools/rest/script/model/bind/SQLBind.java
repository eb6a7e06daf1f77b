package oracle.dbtools.rest.script.model.bind;

/**
 * A named bind: its data type, its access (IN, OUT or INOUT) and its value.
 */
public class SQLBind {
    public SQLBind(String name, String dataType, String access, Object value) {
        this.name = name;
        this.dataType = dataType;
        this.access = access;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getDataType() {
        return dataType;
    }

    public String getAccess() {
        return access;
    }

    public Object getValue() {
        return value;
    }

    private final String name;
    private final String dataType;
    private final String access;
    private final Object value;
}
