package oracle.dbtools.common.util;

public final class NullOrEmpty {
    private NullOrEmpty() {
    }

    public static boolean nullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
