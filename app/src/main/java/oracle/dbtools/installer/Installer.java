/*
 * Gathers Scripts sets for the requested operation, after replacing a placeholder schema password
 * where needed, then feeds every script through run on one privileged connection and commits once
 * at the end. run splits the text into statements, expands &n through substitute, binds :n
 * markers, and stops or goes on after a failure according to the last WHENEVER directive. print
 * sends each statement and error to the logger and, when a folder is given, to one log file opened
 * for the whole run.
 */
package oracle.dbtools.installer;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.installer.config.UserConnect;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Runs the scripts of the parameters' installer type (install, upgrade or validate) as the
 * privileged user, then, with reset.passwords set, those that reset the users' passwords. In the
 * scripts, statements end with ';', PL/SQL units with a line holding '/';
 * &n stands for the script's nth argument and a bind :n is bound to it;
 * WHENEVER SQLERROR CONTINUE lets the statements after it fail, WHENEVER SQLERROR EXIT stops at the
 * first failure again. With log.folder set, each statement and failure goes to <type>.log there.
 */
public final class Installer {
	private Installer() {
	}

	public static void process(Path war, Map<String, String> params) throws Exception {
		String type = params.get("installer");
		// Reset can run alone: with reset.passwords true and no known installer type, only the
		// password reset scripts run.
		boolean reset = Boolean.parseBoolean(params.get(RESET));
		ClassLoaderResources resources = new ClassLoaderResources(Installer.class.getClassLoader());
		List<Scripts> lists = new ArrayList<>();
		if ("upgrade".equals(type)) {
			UpgradeVersionsXML upgrade = UpgradeVersionsXML.getUpgradeVersions(resources, params, params.get("schema.version"));
			lists.add(upgrade.getInitialScripts());
			if (upgrade.isUpgradeRequired()) {
				// Version folders are walked only when an upgrade is required; the initial, final
				// and version-update scripts are added either way.
				for (List<String> folders : upgrade.getVersionFolders().values()) {
					for (String folder : folders) {
						lists.add(ScriptXML.getUpgradeScripts(resources, folder, params, false));
					}
				}
			}
			lists.add(upgrade.getFinalScripts());
			lists.add(upgrade.getUpdateVersionScripts());
		} else if ("install".equals(type) || "validate".equals(type)) {
			if (type.equals("install")) {
				// The password is replaced before the install scripts are gathered from params.
				generatePassword(params);
			}
			for (String team : TeamOrder.getTeamOrderList(resources, type)) {
				lists.add(type.equals("install") ? ScriptXML.getInstallScripts(resources, team, params, false)
						: ScriptXML.getValidateScripts(resources, team, params));
			}
		} else if (!reset) {
			throw new InstallerException(InstallerMessages.format("ERR_INSTALLER_TYPE", type));
		}
		// Whether the installer type added any sets; it picks the log file name and the completion
		// message, so a reset-only run logs to reset.passwords.log.
		boolean own = !lists.isEmpty();
		if (reset) {
			// After an install this finds the value already replaced by an encoded random
			// password, which no longer decodes to the placeholder, so it is left alone.
			generatePassword(params);
			for (String team : TeamOrder.getTeamOrderList(resources, RESET)) {
				lists.add(ScriptXML.getResetPasswordScripts(resources, team, params));
			}
		}
		Resources db = ResourcesContainer.builder(resources).base("db/").build();
		try (Connection conn = UserConnect.privilegedUserConnect(Console.instance(), params, false);
				PrintWriter log = logFile(params.get("log.folder"), own ? type : RESET)) {
			for (Scripts scripts : lists) {
				// Null sets are skipped.
				if (scripts != null) {
					for (Scripts.Script script : scripts) {
						run(conn, db, scripts.scriptType, script, log);
					}
				}
			}
			// Reached only when every script has finished; an InstallerException from a failing
			// statement leaves the try before the commit.
			conn.commit();
		}
		if (own) {
			// The message key is built from the type: install gives DONE_INSTALL.
			LOG.info(InstallerMessages.format("DONE_" + type.toUpperCase(), params.get("product.name"), params.get("product.version")));
		}
		if (reset) {
			LOG.info(InstallerMessages.format("DONE_RESET_PASSWORDS", params.get("product.name")));
		}
	}

	private static void run(Connection conn, Resources db, String type, Scripts.Script script, PrintWriter log) throws Exception {
		Resource resource = db.get(script.path);
		if (resource == null) {
			throw new IOException(InstallerMessages.format("ERR_RESOURCE_NULL", script.path));
		}
		String lines;
		try (InputStream in = resource.inputStream()) {
			lines = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		LOG.fine(script.path + " " + script.nlsDescrip);
		// Each script starts out stopping at the first failure, whatever the previous script set.
		boolean proceed = false;
		boolean plsql = false;
		StringBuilder statement = new StringBuilder();
		for (String line : lines.split("\r?\n")) {
			String trimmed = line.trim();
			// Blank lines, comment lines and WHENEVER lines are skipped only between statements;
			// inside a statement they become part of its text.
			if (statement.length() == 0) {
				if (trimmed.isEmpty() || trimmed.startsWith("--")) {
					continue;
				}
				if (trimmed.toUpperCase().startsWith("WHENEVER SQLERROR")) {
					// A WHENEVER SQLERROR line without CONTINUE, such as EXIT, turns continuing
					// off again.
					proceed = trimmed.toUpperCase().contains("CONTINUE");
					continue;
				}
				// Decided on the statement's first line only. Example: CREATE OR REPLACE PACKAGE
				// or BEGIN starts a PL/SQL block ended by a line of '/', while CREATE TABLE is
				// plain SQL ended by ';'.
				plsql = PLSQL.matcher(trimmed).lookingAt();
			}
			// Text left at the end of a script with no ';' or '/' after it is never run.
			if (plsql ? !trimmed.equals("/") : !trimmed.endsWith(";")) {
				statement.append(line).append('\n');
				continue;
			}
			// Plain SQL drops its final ';'; a PL/SQL block keeps its closing END; and leaves out
			// the '/' line.
			statement.append(plsql ? "" : line.substring(0, line.lastIndexOf(';')));
			String text = statement.toString().trim();
			String sql = substitute(text, script.args);
			statement.setLength(0);
			// The log shows the text before substitution, so &n markers appear rather than the
			// argument values.
			print(log, "[" + type + "] " + script.path + ": " + text);
			try (PreparedStatement ps = conn.prepareStatement(sql)) {
				Matcher bind = BIND.matcher(sql);
				// Markers are numbered in the order they occur. Example: a statement with :2 then
				// :1 binds parameter 1 to the second argument and parameter 2 to the first.
				for (int i = 1; bind.find(); i++) {
					ps.setString(i, script.args.get(Integer.parseInt(bind.group(1)) - 1));
				}
				ps.execute();
			} catch (SQLException e) {
				print(log, e.toString());
				if (!proceed) {
					// The message key follows the script set's own type, so a failure in a
					// validate set reports an invalid schema rather than a script error.
					throw new InstallerException(InstallerMessages.format("validate".equals(type) ? "SCHEMA_INVALID" : "ERR_SCRIPT", script.path,
							text.split("\n")[0], e.getMessage()));
				}
			}
		}
	}

	/**
	 * The statement with each &n replaced by the nth argument.
	 */
	private static String substitute(String sql, List<String> args) {
		Matcher m = SUBSTITUTION.matcher(sql);
		StringBuilder b = new StringBuilder();
		while (m.find()) {
			// Example: &2 with arguments [a, b] becomes b; quoteReplacement keeps $ and \ in an
			// argument literal.
			m.appendReplacement(b, Matcher.quoteReplacement(args.get(Integer.parseInt(m.group(1)) - 1)));
		}
		return m.appendTail(b).toString();
	}

	/**
	 * The schema password "<<GENERATE>>" (in clear or "@"-encoded) becomes a random one.
	 */
	private static void generatePassword(Map<String, String> params) {
		String password = params.get("ords.schema.password");
		// A value starting with '@' is decoded first, so the placeholder is recognised in either
		// form; any other value is left as given.
		if (password != null && GENERATE.equals(password.startsWith("@") ? Passwords.comingIn(password.substring(1)) : password)) {
			StringBuilder b = new StringBuilder("P");
			// The new password is 'P' followed by 23 characters drawn from the 62 letters and
			// digits, 24 in all, and is stored encoded with an '@' prefix.
			for (int i = 0; i < 23; i++) {
				b.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
			}
			params.put("ords.schema.password", "@" + Passwords.goingOut(b.toString()));
		}
	}

	private static PrintWriter logFile(String folder, String type) throws IOException {
		if (NullOrEmpty.nullOrEmpty(folder)) {
			// Without a folder no file is written, and print only logs.
			return null;
		}
		Path dir = Files.createDirectories(Paths.get(folder));
		// Appends to an existing file, and autoflush writes each println at once.
		return new PrintWriter(Files.newBufferedWriter(dir.resolve(type + ".log"), StandardOpenOption.CREATE, StandardOpenOption.APPEND), true);
	}

	private static void print(PrintWriter log, String line) {
		LOG.fine(line);
		if (log != null) {
			log.println(line);
		}
	}

	private static final Log LOG = Log.get(Installer.class);
	private static final Pattern PLSQL = Pattern.compile("(?i)(CREATE\\s+(OR\\s+REPLACE\\s+)?(PACKAGE|FUNCTION|PROCEDURE|TRIGGER|TYPE)|BEGIN|DECLARE)\\b");
	private static final Pattern SUBSTITUTION = Pattern.compile("&(\\d+)");
	private static final Pattern BIND = Pattern.compile(":(\\d+)");
	private static final String GENERATE = "<<GENERATE>>";
	/**
	 * Serves as the parameter name, the team order key and the log file name of a reset-only run.
	 */
	private static final String RESET = "reset.passwords";
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();
}
