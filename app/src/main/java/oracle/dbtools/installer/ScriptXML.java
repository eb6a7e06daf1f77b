/*
 * Reads a per-team script list XML from class loader resources under the "db/" base and turns each
 * script element into an entry of a Scripts container, with argument values taken either from
 * literal attributes or from the params map. Each public static entry point picks the XML file
 * name and folder prefix for one operation. It builds a private instance holding the file name,
 * folder, params and the "installer" parameter as script type, then calls getScripts or
 * getCommonScripts. Those load the resource, hand the stream to scriptsInfoFromXML and close it
 * afterwards. Other failures, such as a missing attribute or parameter, reach callers wrapped in
 * an IOException. getArguments is public and static so UpgradeVersionsXML can reuse the same
 * argument rules.
 */
package oracle.dbtools.installer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.util.XPaths;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ScriptXML {

	/**
	 * These names are appended to a team folder prefix and resolved below db/; for example install
	 * with team "core" resolves to db/install/core/install.xml.
	 */
	private static final String INSTALLCOMMONXMLFILE = "install_common.xml";
	private static final String INSTALLXMLFILE = "install.xml";
	private static final String UNINSTALLXMLFILE = "uninstall.xml";
	private static final String UPGRADECOMMONXMLFILE = "upgrade_common.xml";
	private static final String UPGRADEXMLFILE = "upgrade.xml";
	private static final String VALIDATEXMLFILE = "validate.xml";
	private static final String MIGRATEXMLFILE = "migrate.xml";
	private static final String EXPORTXMLFILE = "export.xml";
	private static final String IMPORTXMLFILE = "import.xml";
	private static final String PASSWORDXMLFILE = "reset_password.xml";

	// the script xml file name
	private final String scriptXml;
	// parameter information.
	private final Map<String, String> params;
	// team folder holding the script xml
	private final String teamFolder;
	// the installer type of the scripts.
	private final String scriptType;

	/**
	 * Attribute name for an optional file path on script elements; UpgradeVersionsXML reads the
	 * same constant, so both readers agree on the attribute.
	 */
	public static final String FILEPATH = "filePath";
	/**
	 * Returns list of multi schema scripts from an install directory structure
	 * 
	 * @param clResources
	 *            resources for installer root
	 * @param team
	 *            team directory
	 * @param params
	 *            parameter substitution for arguments values
	 * @param installCommonUserOnly
	 *            read only the common user install scripts
	 * @return list of scripts to be run in a multi-user install
	 * @throws IOException
	 *             if the script xml cannot be found or read
	 */
	public static final Scripts getInstallScripts(ClassLoaderResources clResources, String team,
			Map<String, String> params, boolean installCommonUserOnly) throws IOException {
		ScriptXML installXML = null;
		// With the common-user flag set, install_common.xml is read instead of install.xml, from
		// the same install/<team>/ folder.
		String xmlFile = installCommonUserOnly ? INSTALLCOMMONXMLFILE : INSTALLXMLFILE;
		String teamPath = "install/" + team + "/";
		installXML = new ScriptXML(xmlFile, teamPath, params);
		return installXML.getScripts(clResources);
	}

	public static final Scripts getUninstallScripts(ClassLoaderResources clResources, String team,
			Map<String, String> params) throws IOException {
		ScriptXML uninstallXML = null;
		String teamPath = "uninstall/" + team + "/";
		uninstallXML = new ScriptXML(UNINSTALLXMLFILE, teamPath, params);
		return uninstallXML.getScripts(clResources);
	}

	public static final Scripts getValidateScripts(ClassLoaderResources clResources, String team,
			Map<String, String> params) throws IOException {
		ScriptXML validateXML = null;
		String teamPath = "validate/" + team + "/";
		validateXML = new ScriptXML(VALIDATEXMLFILE, teamPath, params);
		return validateXML.getScripts(clResources);
	}

	public static final Scripts getResetPasswordScripts(ClassLoaderResources clResources, String team,
			Map<String, String> params) throws IOException {
		ScriptXML resetXML = null;
		// The reset-password XML is looked up in the validate/<team>/ folder, next to
		// validate.xml.
		String teamPath = "validate/" + team + "/";
		resetXML = new ScriptXML(PASSWORDXMLFILE, teamPath, params);
		return resetXML.getScripts(clResources);
	}

	public static final Scripts getUpgradeScripts(ClassLoaderResources clResources, String teamPath,
			Map<String, String> params, boolean isCommonScripts) throws IOException {

		// teamPath is used exactly as given, not built from a team name, so it must already end
		// with '/' because getScriptXMLName concatenates without a separator.
		Scripts scripts = null;
		// singular processing for upgrade common team (team-less files)
		if (isCommonScripts) {
			// Unlike the other entry points, a missing upgrade_common.xml yields null here rather
			// than an IOException.
			scripts = new ScriptXML(UPGRADECOMMONXMLFILE, teamPath, params).getCommonScripts(clResources);
		}
		// regular processing for upgrade.xml files
		else {
			scripts = new ScriptXML(UPGRADEXMLFILE, teamPath, params).getScripts(clResources);
		}
		return scripts;
	}

	public static final Scripts getExportOrImportScripts(ClassLoaderResources clResources, String team,
			Map<String, String> params, String processType) throws IOException {
		String teamPath = null;
		Scripts scripts = null;
		// Only the two snapshot types are recognised; any other processType returns null without
		// reading a resource, and a null processType throws NullPointerException from the string
		// switch.
		switch (processType) {
		case "export.snapshot":
			teamPath = "export/snapshot/" + team + "/";
			scripts = new ScriptXML(EXPORTXMLFILE, teamPath, params).getScripts(clResources);
			break;
		case "import.snapshot":
			teamPath = "import/snapshot/" + team + "/";
			scripts = new ScriptXML(IMPORTXMLFILE, teamPath, params).getScripts(clResources);
			break;
		default:
			break;
		}
		return scripts;
	}

	public static final Scripts getMigrationScripts(ClassLoaderResources clResources, String team,
			Map<String, String> params) throws IOException {

		String teamPath = "migrate/" + team + "/";
		ScriptXML migrateXML = new ScriptXML(MIGRATEXMLFILE, teamPath, params);
		return migrateXML.getScripts(clResources);
	}

	private ScriptXML(String xmlFileName, String teamFolder, Map<String, String> params) {
		this.scriptXml = xmlFileName;
		this.teamFolder = teamFolder;
		this.params = params;
		// params must be non-null because the script type is read from its "installer" entry at
		// construction.
		this.scriptType = params.get("installer");
	}

	/**
	 * Same as getScripts except that an absent resource returns null instead of failing, which
	 * lets the common upgrade scripts be optional.
	 */
	private Scripts getCommonScripts(ClassLoaderResources clResources) throws IOException {
		InputStream content = null;
		Resource resource = null;
		try {
			String name = getScriptXMLName();
			// search from the db/ base folder
			Resources resources = ResourcesContainer.builder(clResources).base("db/").build();
			resource = resources.get(name);
			if (resource == null) {
				return null;
			} else {
				content = resource.inputStream();
				if (content == null) {
					throw new IOException(InstallerMessages.format("ERR_CONTENT_NULL", name));
				} else {
					return scriptsInfoFromXML(content);
				}
			}
		} catch (Exception e) {
			if (e instanceof IOException) {
				throw (IOException) e;
			} else {
				throw new IOException(e);
			}
		} finally {
			// Runs even when parsing fails, so the resource stream is released on every path that
			// opened it.
			Closeables.close(content);
		}
	}

	private Scripts getScripts(ClassLoaderResources clResources) throws IOException {
		InputStream content = null;
		Resource resource = null;
		try {
			String name = getScriptXMLName();
			// search from the db/ base folder
			Resources resources = ResourcesContainer.builder(clResources).base("db/").build();
			resource = resources.get(name);
			if (resource == null) {
				// A missing per-team XML is an error for every operation that uses getScripts.
				throw new IOException(InstallerMessages.format("ERR_RESOURCE_NULL", name));
			}
			content = resource.inputStream();
			if (content == null) {
				throw new IOException(InstallerMessages.format("ERR_CONTENT_NULL", name));
			}
			return scriptsInfoFromXML(content);
		} catch (Exception e) {
			if (e instanceof IOException) {
				throw (IOException) e;
			} else {
				throw new IOException(e);
			}
		} finally {
			Closeables.close(content);
		}
	}

	/**
	 * Plain concatenation, e.g. "install/core/" + "install.xml" gives "install/core/install.xml".
	 */
	private String getScriptXMLName() {
		return teamFolder + scriptXml;
	}

	/**
	 * Returns null when the parsed document has no child nodes, otherwise a container named after
	 * the team folder. getElementsByTagName walks the whole document in document order, so script
	 * elements are created in file order even when nested. A missing nls_descrip or filePath
	 * attribute comes back from DOM as an empty string, while a missing name fails. Everything
	 * thrown inside is wrapped in IOException, including IOExceptions from parsing.
	 */
	private Scripts scriptsInfoFromXML(InputStream content) throws IOException {
		Scripts scripts = null;
		try {
			Document doc = XPaths.parse(content);
			if (doc.hasChildNodes()) {
				// create the top level scripts container
				scripts = new Scripts(teamFolder);
				scripts.setScriptType(this.scriptType);
				NodeList scriptNodeList = doc.getElementsByTagName("script");
				if (scriptNodeList != null) {
					for (int i = 0; i < scriptNodeList.getLength(); i++) {
						Node scriptNode = scriptNodeList.item(i);
						// Get attributes for this script
						Element e = (Element) scriptNode;
						String scriptName = e.getAttribute("name");
						String nlsDescrip = e.getAttribute("nls_descrip");
						String filePath = e.getAttribute(FILEPATH);
						if (NullOrEmpty.nullOrEmpty(scriptName))
							throw new IllegalStateException(
									InstallerMessages.format("NOTFOUND_SCRIPT_ATTR_NAME", getScriptXMLName()));

						// Get arguments for this script
						List<String> args= getArguments(scriptName, scriptNode, params, getScriptXMLName());
						
						// Create script
						scripts.create(scriptName, args, nlsDescrip, filePath);
					}
				}
			}
			return scripts;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * Only direct child elements named "argument" are read, in document order, so nested or
	 * differently named children are ignored. For each one a non-empty paramFrom attribute takes
	 * precedence and its value is looked up in parameters; otherwise the literal "value" attribute
	 * is used. Returns null when no argument element is found.
	 */
	public static List<String> getArguments(String scriptName, Node scriptNode, Map<String, String> parameters, String scriptXMLFileName) {
		List<String> args = null;
		if (scriptNode.hasChildNodes()) {
			NodeList argNodeList = scriptNode.getChildNodes();
			for (int i = 0; i < argNodeList.getLength(); i++) {
				Node argNode = argNodeList.item(i);
				if (argNode instanceof Element && argNode.getNodeName().equals("argument")) {
					String argValue = null;
					Element e = (Element) argNode;
					// Find the parameter value for this argument
					
					String paramfromKey = e.getAttribute("paramFrom");
					if (!NullOrEmpty.nullOrEmpty(paramfromKey)) {
						// A key present with an empty string value is accepted; only a missing key
						// (null) fails below, with the key and script name in the message.
						argValue = parameters.get(paramfromKey);
						if (argValue == null)
							throw new IllegalStateException(
									InstallerMessages.format("PARAMNOTFOUND", paramfromKey, scriptName));
						// password parameters prefixed with '@' are encoded,
						// so decode them before use
						if (paramfromKey.contains(".password") && argValue.startsWith("@")) {
							argValue = Passwords.comingIn(argValue.substring(1));
						}
					} else {
						// Only set the argValue to the attribute value, if no
						// parameter key was given.
						argValue = e.getAttribute("value");
					}
					// Fail if no argument value was found
					if (argValue == null)
						throw new IllegalStateException(
								InstallerMessages.format("NOTFOUND_ATTR_NAME", "value", scriptXMLFileName));
					// Create argument

					if (args == null)
						args = new ArrayList<String>();
					args.add(argValue);
				}
			}
		}
		return args;
	}

}
