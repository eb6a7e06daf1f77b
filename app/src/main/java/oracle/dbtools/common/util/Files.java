package oracle.dbtools.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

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

    /**
     * Deletes the file, or the folder with all it holds; what cannot be deleted stays.
     */
    public static void delete(Path path) {
        if (exists(path)) {
            try (Stream<Path> paths = java.nio.file.Files.walk(path)) {
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException e) {
                // what could not be listed stays
            }
        }
    }

    public static void mkdirs(Path folder) throws IOException {
        java.nio.file.Files.createDirectories(folder);
    }

    public static OutputStream outputStream(Path file) throws IOException {
        return java.nio.file.Files.newOutputStream(file);
    }

    public static File file(File parent, String child) {
        return new File(parent, child);
    }

    public static InputStream inputStream(File file) throws IOException {
        return java.nio.file.Files.newInputStream(file.toPath());
    }

    /**
     * Replaces the file, creating its folder if need be.
     */
    public static OutputStream outputStream(File file) throws IOException {
        java.nio.file.Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        return java.nio.file.Files.newOutputStream(file.toPath());
    }
}
