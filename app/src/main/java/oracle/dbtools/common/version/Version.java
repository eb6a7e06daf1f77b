/*
 * A single enum instance loads version.properties from this class's package once, when the enum is
 * first initialised, and answers the product details from it.
 */
package oracle.dbtools.common.version;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The product's name, abbreviation and version, read from {@code version.properties} beside this
 * class.
 */
public enum Version {
    INSTANCE;

    Version() {
        try (InputStream in = Version.class.getResourceAsStream("version.properties")) {
            props.load(in);
        } catch (IOException e) {
            // A read failure is rethrown unchecked, so the enum fails to initialise and later uses
            // of Version also fail.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Each getter returns null when the file lacks that key.
     */
    public String getProductName() {
        return props.getProperty("product.name");
    }

    public String getProductAbbreviation() {
        return props.getProperty("product.abbreviation");
    }

    public String getVersion() {
        return props.getProperty("product.version");
    }

    private final Properties props = new Properties();
}
