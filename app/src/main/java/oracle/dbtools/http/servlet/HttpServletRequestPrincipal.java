package oracle.dbtools.http.servlet;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;

public final class HttpServletRequestPrincipal {
	private HttpServletRequestPrincipal() {
	}

	/**
	 * The request's user, or null.
	 *
	 * @throws ClassCastException when the user is not a RoleBasedPrincipal
	 */
	public static RoleBasedPrincipal principal(HttpServletRequest request) {
		return (RoleBasedPrincipal) request.getUserPrincipal();
	}

	public static RoleBasedPrincipals principals(HttpServletRequest request) {
		return PRINCIPALS;
	}

	private static final RoleBasedPrincipals PRINCIPALS = new RoleBasedPrincipals();
}
