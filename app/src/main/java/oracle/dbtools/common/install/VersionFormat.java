package oracle.dbtools.common.install;

/**
 * Compares dotted versions such as 23.4.0: part by part, numerically where both parts are
 * numbers, else as text; a missing part counts as 0.
 */
public final class VersionFormat {
    private VersionFormat() {
    }

    /**
     * Whether the current version is earlier than the candidate.
     */
    public static boolean isEarlierVersion(String current, String candidate) {
        String[] a = current.trim().split("\\.");
        String[] b = candidate.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String x = i < a.length ? a[i] : "0";
            String y = i < b.length ? b[i] : "0";
            int c = x.matches("\\d+") && y.matches("\\d+") ? Long.compare(Long.parseLong(x), Long.parseLong(y)) : x.compareTo(y);
            if (c != 0) {
                return c < 0;
            }
        }
        return false;
    }
}
