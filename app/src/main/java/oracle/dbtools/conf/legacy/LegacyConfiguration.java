package oracle.dbtools.conf.legacy;

import java.nio.file.Path;

import oracle.dbtools.common.util.Files;

/**
 * Recognises the configuration folder layouts. The current one holds {@code global/settings.xml}
 * and {@code databases/<pool>/pool.xml}; the version 2 layout, still read but to be migrated,
 * holds {@code defaults.xml} and {@code conf/<pool>.xml}.
 */
public final class LegacyConfiguration {
    private LegacyConfiguration() {
    }

    public static boolean isConfigured(Path folder) {
        return Files.exists(folder.resolve("global").resolve(SETTINGS)) || Files.exists(folder.resolve("databases")) || isMigrateV2(folder);
    }

    public static boolean isMigrateV2(Path folder) {
        return Files.exists(folder.resolve(V2_DEFAULTS));
    }

    public static final String SETTINGS = "settings.xml";
    public static final String V2_DEFAULTS = "defaults.xml";
}
