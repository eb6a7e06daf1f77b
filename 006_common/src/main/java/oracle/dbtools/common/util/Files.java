package oracle.dbtools.common.util;

import java.io.File;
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

    /**
     * The absolute file at the path, with a leading ~ taken as the user's home folder.
     */
    public static File file(String path) {
        if (path.equals("~") || path.startsWith("~/")) {
            path = System.getProperty("user.home") + path.substring(1);
        }
        return new File(path).getAbsoluteFile();
    }
}
