/*
 * Checks how the installer reads its script lists from resources on the test class path: the team
 * order for install and uninstall, each team's install scripts with arguments filled from a
 * parameter map, the upgrade folders after an installed version, and how version strings compare.
 * The tests share params, which the first test changes. JUnit's default per-method lifecycle
 * builds a new instance for each test, so every test starts from the full map.
 */
package oracle.dbtools.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.install.VersionFormat;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.util.Passwords;

class ScriptXMLTest {
    final ClassLoaderResources resources = new ClassLoaderResources(getClass().getClassLoader());
    /**
     * The HashMap copy is needed because the first test removes a key, and a Map.of map cannot be
     * changed.
     */
    final Map<String, String> params = new HashMap<>(Map.of("ords.schema.password", "@" + Passwords.goingOut("owner"),
        "user.public.password", "public", "product.version", "1.0.0", "installer", "install"));

    @Test
    void theInstallListNamesItsScriptsInOrderWithTheirArguments() throws IOException {
        assertEquals(List.of("core"), TeamOrder.getTeamOrderList(resources, "install"));
        Scripts scripts = ScriptXML.getInstallScripts(resources, "core", params, false);
        assertEquals(List.of("install/core/users.sql", "install/core/tables.sql", "install/core/views.sql", "install/core/package.sql",
            "install/core/version.sql"), StreamSupport.stream(scripts.spliterator(), false).map(s -> s.path).collect(Collectors.toList()));
        // The first script, users.sql, gets the owner and public passwords as arguments, and the
        // assertion expects them as owner and public.
        assertEquals(List.of("owner", "public"), scripts.scripts.get(0).args);
        assertEquals(List.of("core"), TeamOrder.getTeamOrderList(resources, "uninstall"));
        assertEquals("uninstall/core/uninstall.sql", ScriptXML.getUninstallScripts(resources, "core", params).iterator().next().path);
        params.remove("user.public.password");
        // Once user.public.password is removed, building the list fails with PARAMNOTFOUND, naming
        // the missing parameter and users.sql, the script that needs it.
        IOException e = assertThrows(IOException.class, () -> ScriptXML.getInstallScripts(resources, "core", params, false));
        assertTrue(e.getMessage().contains(InstallerMessages.format("PARAMNOTFOUND", "user.public.password", "users.sql")), e.getMessage());
    }

    @Test
    void theUpgradeListHoldsTheVersionsAfterTheInstalledOne() throws IOException {
        // With 0.9.0 installed and product.version at 1.0.0, only the 1.0.0 folder is listed. With
        // 1.0.0 installed, nothing is left to run.
        UpgradeVersionsXML older = UpgradeVersionsXML.getUpgradeVersions(resources, params, "0.9.0");
        assertEquals(Map.of("1.0.0", List.of("upgrade/1.0.0/core/")), older.getVersionFolders());
        assertEquals("upgrade/version.sql", older.getUpdateVersionScripts().scripts.get(0).path);
        assertEquals(List.of("views.sql"), StreamSupport.stream(ScriptXML.getUpgradeScripts(resources, "upgrade/1.0.0/core/", params, false)
            .spliterator(), false).map(s -> s.path.substring(s.path.lastIndexOf('/') + 1)).collect(Collectors.toList()));
        assertFalse(UpgradeVersionsXML.getUpgradeVersions(resources, params, "1.0.0").isUpgradeRequired());
    }

    @Test
    void versionsCompareByNumberPartByPart() {
        assertTrue(VersionFormat.isEarlierVersion("0.9.0", "1.0.0"));
        assertTrue(VersionFormat.isEarlierVersion("1.9", "1.10"));
        assertFalse(VersionFormat.isEarlierVersion("1.10", "1.9"));
        // 1.0 does not count as earlier than 1.0.0, so a shorter version with the same leading
        // parts is not treated as older.
        assertFalse(VersionFormat.isEarlierVersion("1.0", "1.0.0"));
        assertTrue(VersionFormat.isEarlierVersion("1.0.0", "1.0.1"));
    }
}
