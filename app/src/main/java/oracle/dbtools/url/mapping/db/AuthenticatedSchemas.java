package oracle.dbtools.url.mapping.db;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.http.errors.UnauthorizedException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.url.mapping.db.targets.SchemaTarget;

/**
 * Signs database users in with HTTP Basic credentials, which the mapped database checks when a
 * connection is opened as that user.
 */
@Provides
public class AuthenticatedSchemas {
	/**
	 * What a signed-in database user may do: work with the resources of its own schema.
	 */
	public static final String[] PRIVILEGES = { "oracle.dbtools.auth.privileges.builtin.ResourceModules" };

	/**
	 * The user and password of the request's Basic authorization, or null when it has none.
	 */
	public String[] credentials(HttpServletRequest request) {
		String header = request.getHeader("Authorization");
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
			return null;
		}
		String text;
		try {
			text = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new UnauthorizedException();
		}
		int colon = text.indexOf(':');
		if (colon < 1) {
			throw new UnauthorizedException();
		}
		return new String[] { text.substring(0, colon), text.substring(colon + 1) };
	}

	/**
	 * A connection to the schema's database as the user.
	 *
	 * @throws UnauthorizedException when the database refuses the user or password
	 */
	public Connection connect(SchemaTarget target, String user, String password) throws SQLException {
		try {
			return target.dataSource().getConnection(user, password);
		} catch (SQLException e) {
			if (SQLExceptions.getErrorCode(e) == INVALID_LOGON || "28000".equals(e.getSQLState())) {
				throw new UnauthorizedException();
			}
			throw e;
		}
	}

	/** ORA-01017: invalid username/password. */
	private static final int INVALID_LOGON = 1017;
}
