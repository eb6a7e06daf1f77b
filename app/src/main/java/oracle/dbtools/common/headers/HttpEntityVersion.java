package oracle.dbtools.common.headers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

/**
 * The version of an HTTP entity, as its ETag gives it; {@link #NO_VERSION} when it has none.
 */
public final class HttpEntityVersion {
    private final String value;

    private HttpEntityVersion(String value) {
        this.value = value;
    }

    /**
     * The version of that ETag value, or NO_VERSION for null.
     */
    public static HttpEntityVersion of(String etag) {
        return etag == null || etag.isEmpty() ? NO_VERSION : new HttpEntityVersion(etag);
    }

    /**
     * The version recorded in the folder, or NO_VERSION when none is.
     */
    public static HttpEntityVersion read(Path folder) throws IOException {
        Path file = folder.resolve(FILE);
        return Files.isRegularFile(file) ? of(Files.readString(file, StandardCharsets.UTF_8)) : NO_VERSION;
    }

    /**
     * Records this version in the folder.
     */
    public void write(Path folder) throws IOException {
        Path file = folder.resolve(FILE);
        if (value == null) {
            Files.deleteIfExists(file);
        } else {
            Files.writeString(file, value, StandardCharsets.UTF_8);
        }
    }

    /**
     * Two versions match when they are the same, two absent versions included.
     */
    public boolean matches(HttpEntityVersion other) {
        return other != null && Objects.equals(value, other.value);
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }

    public static final HttpEntityVersion NO_VERSION = new HttpEntityVersion(null);
    private static final String FILE = ".entity-version";
}
