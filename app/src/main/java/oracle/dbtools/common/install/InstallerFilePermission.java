package oracle.dbtools.common.install;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * Keeps the files that hold installation secrets to their owner.
 */
public final class InstallerFilePermission {
    private InstallerFilePermission() {
    }

    /**
     * Makes the parameter file readable and writable by its owner alone, where the file system
     * has POSIX permissions.
     */
    public static void parameterFilePermision(Path file) throws IOException {
        if (file.getFileSystem().supportedFileAttributeViews().contains("posix")) {
            Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
        }
    }
}
