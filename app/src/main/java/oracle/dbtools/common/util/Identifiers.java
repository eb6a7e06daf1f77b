/*
 * Makes random identifiers from a random UUID with its dashes removed.
 */
package oracle.dbtools.common.util;

import java.util.UUID;

public final class Identifiers {
    private Identifiers() {
    }

    /**
     * 32 random hexadecimal digits.
     */
    public static String randomIdentifier() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
