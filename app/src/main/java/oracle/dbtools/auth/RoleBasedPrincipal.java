package oracle.dbtools.auth;

import java.security.Principal;

/**
 * A user together with the roles granted to it.
 */
public interface RoleBasedPrincipal extends Principal {
    boolean isUserInRole(String role);
}
