/*
 * Gathers one user's roles and drops repeats. build copies them, so roles added to the builder
 * afterwards do not reach principals already built. isUserInRole is an exact, case-sensitive
 * lookup in that copy.
 */
package oracle.dbtools.auth;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Makes role based principals.
 */
public class RoleBasedPrincipals {
    public Builder builder(String user) {
        return new Builder(user);
    }

    public static final class Builder {
        private Builder(String user) {
            this.user = user;
        }

        public Builder add(String... roles) {
            Collections.addAll(this.roles, roles);
            return this;
        }

        public RoleBasedPrincipal build() {
            // Set.copyOf rejects a null role with a NullPointerException and keeps no fixed order,
            // so toString may list the roles in any order.
            Set<String> granted = Set.copyOf(roles);
            return new RoleBasedPrincipal() {
                @Override
                public String getName() {
                    return user;
                }

                @Override
                public boolean isUserInRole(String role) {
                    return granted.contains(role);
                }

                @Override
                public String toString() {
                    return user + granted;
                }
            };
        }

        private final String user;
        private final Set<String> roles = new LinkedHashSet<>();
    }
}
