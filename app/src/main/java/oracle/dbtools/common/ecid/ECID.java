package oracle.dbtools.common.ecid;

import java.util.UUID;

/**
 * The execution context identifier that ties together the log messages of one request.
 */
public final class ECID {
    public ECID(String value) {
        this.value = value;
    }

    public static ECID random() {
        return new ECID(UUID.randomUUID().toString().replace("-", "").substring(0, 16));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ECID && ((ECID) obj).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }

    private final String value;
}
