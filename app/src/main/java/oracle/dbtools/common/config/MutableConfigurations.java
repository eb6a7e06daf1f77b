/*
 * Caches nothing: every get reads the files again, so changes to the folder show on the next call.
 * The pool file's entries are added over a copy of the global settings, so the pool wins on a
 * shared key. A missing global file counts as empty, and a missing pool file gives null.
 */
package oracle.dbtools.common.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.util.Files;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.legacy.LegacyConfiguration;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The pools of the configuration folder, read when asked for: {@code databases/<pool>/pool.xml}
 * over the global settings. A pool is also found under its older name {@code <pool>_pu}, and its
 * folder name is matched ignoring case.
 */
@Provides
public class MutableConfigurations implements Configurations {
    @Inject
    MutableConfigurations(@Named("conf-folder") Path folder) {
        this.folder = folder;
    }

    @Override
    public Configuration get(String name) {
        // Both "sales_pu" and "sales" name the pool sales.
        String pool = name.endsWith("_pu") ? name.substring(0, name.length() - 3) : name;
        Path global = folder.resolve("global").resolve(LegacyConfiguration.SETTINGS);
        try {
            Path file = pool(folder.resolve("databases"), pool).resolve("pool.xml");
            return !Files.exists(file) ? null : (Files.exists(global) ? ConfigurationMap.read(global) : ConfigurationMap.empty()).modify()
                    .add(ConfigurationMap.read(file)).build();
        } catch (IOException e) {
            // Read failures surface unchecked because get declares no exception.
            throw new UncheckedIOException(e);
        }
    }

    private static Path pool(Path databases, String name) throws IOException {
        // An exact match, or a missing databases folder, needs no listing; the path returned may
        // then not exist, which get reports as null.
        if (Files.exists(databases.resolve(name)) || !Files.exists(databases)) {
            return databases.resolve(name);
        }
        try (Stream<Path> pools = java.nio.file.Files.list(databases)) {
            // With several case-insensitive matches, the first one in the listing's order is
            // taken.
            return pools.filter(p -> p.getFileName().toString().equalsIgnoreCase(name)).findFirst().orElse(databases.resolve(name));
        }
    }

    private final Path folder;
}
