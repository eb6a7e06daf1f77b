package oracle.dbtools.common.util;

import java.nio.file.Path;

/**
 * File helpers that answer instead of throwing.
 */
public final class Files {
    private Files() {
    }

    public static boolean exists(Path path) {
        return path != null && java.nio.file.Files.exists(path);
    }
}
