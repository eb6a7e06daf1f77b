package oracle.dbtools.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The encoding of passwords stored in settings files: not encryption, it only keeps them from
 * being read at a glance.
 */
public final class Passwords {
    private Passwords() {
    }

    public static String goingOut(String clearText) {
        return Base64.getEncoder().encodeToString(new StringBuilder(clearText).reverse().toString().getBytes(StandardCharsets.UTF_8));
    }

    public static String goingOut(char[] clearText) {
        return goingOut(new String(clearText));
    }

    public static String comingIn(String stored) {
        return new StringBuilder(new String(Base64.getDecoder().decode(stored), StandardCharsets.UTF_8)).reverse().toString();
    }
}
