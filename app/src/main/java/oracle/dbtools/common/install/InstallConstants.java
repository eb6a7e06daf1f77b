package oracle.dbtools.common.install;

import java.util.Set;

/**
 * The installation parameters kept in a parameter file.
 */
public final class InstallConstants {
    private InstallConstants() {
    }

    /**
     * The parameters written back to the parameter file; the privileged user's password is not.
     */
    public static final Set<String> INSTALL_PARAM_SET = Set.of("db.hostname", "db.port", "db.servicename", "db.customURL",
            "sys.user", "user.public.password", "ords.schema.password");

    /**
     * The parameters left out of the file when they are blank.
     */
    public static final Set<String> INSTALL_PARAM_OPTIONAL = Set.of("db.customURL", "ords.schema.password");
}
