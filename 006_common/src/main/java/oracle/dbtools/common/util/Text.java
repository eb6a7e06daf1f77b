package oracle.dbtools.common.util;

public final class Text {
    private Text() {
    }

    public static String of(char c, int count) {
        return String.valueOf(c).repeat(count);
    }
}
