package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Reads settings files: the XML form of {@link Properties} when the name ends in .xml, else the
 * plain form.
 */
public final class ConfigFiles {
    private ConfigFiles() {
    }

    public static void load(Properties props, Path file) throws IOException {
        try (InputStream in = java.nio.file.Files.newInputStream(file)) {
            if (file.getFileName().toString().toLowerCase().endsWith(".xml")) {
                props.loadFromXML(in);
            } else {
                props.load(in);
            }
        }
    }
}
