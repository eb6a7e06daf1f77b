/*
 * Loads upgrade/upgrade_versions.xml below db/ once, at construction, and keeps what is needed to
 * upgrade from a given schema version. It records the upgrade versions that pass
 * VersionFormat.isEarlierVersion against that version, the team folder paths listed under each of
 * them, and three optional script groups: init, final and update-schema-version. The results live
 * in fields that the protected getters return and that nothing reloads. isUpgradeRequired is true
 * only when at least one kept version lists a team.
 */
package oracle.dbtools.installer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.install.VersionFormat;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.XPaths;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpgradeVersionsXML {

	/**
	 * Kept versions in document order; stays null when the document has no child nodes.
	 */
	private List<String> versions;
	/**
	 * LinkedHashMap keeps document order of versions; the map stays null until a kept version has
	 * at least one team. A kept version with no team children appears in versions but not here.
	 */
	private Map<String,List<String>> versionFolders;
	/**
	 * The three script groups stay null when no upgrade element exists or when their parent
	 * element is absent.
	 */
	private Scripts initScripts;
	private Scripts finalScripts;
	private Scripts updVersionScripts;
	
	private static final String UPGRADEFOLDER = "upgrade/";
	private static final String UPGRADEVERSIONSXML = "upgrade/upgrade_versions.xml";

	private static final String UPGRADE = "upgrade";
	private static final String TEAM = "team";
	private static final String SCRIPT = "script";
	private static final String INITSCRIPT = "init-script";
	private static final String FINALSCRIPT = "final-script";
	private static final String VERSIONSCRIPT = "update-schema-version";
	private static final String FILEPATH = ScriptXML.FILEPATH;
	private static final String NAME = "name";
	private static final String VERSION = "version";

	public static final UpgradeVersionsXML getUpgradeVersions(ClassLoaderResources clResources, Map<String, String> params, String schemaVer) throws IOException {
		return new UpgradeVersionsXML(clResources, params, schemaVer);
	}


	/**
	 * All loading happens here, so a missing file or a bad entry fails construction with an
	 * IOException.
	 */
	private UpgradeVersionsXML(ClassLoaderResources clResources, Map<String, String> params, String schemaVer) throws IOException {
		loadUpgradeVersions(clResources, params, schemaVer);
	}

	private void loadUpgradeVersions(ClassLoaderResources clResources, Map<String, String> params, String schemaVer) throws IOException {
		InputStream content = null;
		try {
			// search from the db/ base folder
			Resources resources = ResourcesContainer.builder(clResources).base("db/").build();
			String name = UPGRADEVERSIONSXML;
			Resource resource = resources.get(name);
			if (resource == null) {
				throw new IOException(InstallerMessages.format("ERR_RESOURCE_NULL", name));
			}
			content = resource.inputStream();
			if (content == null) {
				throw new IOException(InstallerMessages.format("ERR_CONTENT_NULL", name));
			}
			versionsFromXML(content,params, schemaVer);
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

	private void versionsFromXML(InputStream content, Map<String, String> params, String schemaVer) throws IOException {
		try {
			
			// a current schema version is needed to upgrade from
			if (NullOrEmpty.nullOrEmpty(schemaVer))
				throw new IOException(InstallerMessages.format("ERRORINVALIDSCHEMAVER", schemaVer));
			
			this.versions = null;

			Document doc = XPaths.parse(content);
			if (doc.hasChildNodes()) {
				versions = new ArrayList<String>();
				// find 'upgrade' tags that have a greater version than the current
				// schema version
				NodeList upgradeNodeList = doc.getElementsByTagName(UPGRADE);
				if (upgradeNodeList != null && upgradeNodeList.getLength() > 0) {
					for (int i = 0; i < upgradeNodeList.getLength(); i++) {
						Node upgradeNode = upgradeNodeList.item(i);
						// Get version for this version of the upgrade
						Element e = (Element) upgradeNode;
						String upgradeVersion = e.getAttribute(VERSION);
						if (NullOrEmpty.nullOrEmpty(upgradeVersion))
							throw new IllegalStateException(InstallerMessages.format("NOTFOUND_ATTR_NAME", VERSION, UPGRADEVERSIONSXML));
						// An upgrade version is kept only when
						// VersionFormat.isEarlierVersion(schemaVer, upgradeVersion) is true.
						if (VersionFormat.isEarlierVersion(schemaVer, upgradeVersion)) {
							versions.add(upgradeVersion);
							// for the version create list of team folders
							List<String> teamFolders = getTeamFolders(upgradeVersion, upgradeNode);
							if (!NullOrEmpty.nullOrEmpty(teamFolders)) {
								if (versionFolders == null) {
									versionFolders = new LinkedHashMap<String,List<String>>();
								}
								// If the same version appears twice, put replaces its team list
								// with the later one, while versions gets the version twice.
								versionFolders.put(upgradeVersion, teamFolders);
							}
						}
					}
					// Get initial scripts if they exist
					initScripts = getScripts(params, doc, INITSCRIPT, UPGRADEFOLDER);
					// Get final script if it exists
					finalScripts = getScripts(params, doc, FINALSCRIPT, UPGRADEFOLDER);
					// Get update version script if it exists
					updVersionScripts = getScripts(params, doc, VERSIONSCRIPT, UPGRADEFOLDER);
				}
			} 
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	
	/**
	 * Returns null when no element with the given name exists anywhere in the document. Otherwise
	 * it returns a container rooted at scriptfolder with the fixed type "upgrade", whatever the
	 * installer parameter is. Only direct script children of each matching parent are read, in
	 * document order, and a parent without script children contributes nothing, which can leave
	 * the container empty.
	 */
	private Scripts getScripts(Map<String, String> params, Document doc, String parentScriptElementName, String scriptfolder) throws Exception {

		Scripts scripts = null;

		NodeList parentScriptNodeList = doc.getElementsByTagName(parentScriptElementName);
		if (parentScriptNodeList != null && parentScriptNodeList.getLength() > 0) {
			// create the top level scripts container
			scripts = new Scripts(scriptfolder);
			scripts.setScriptType("upgrade");
			for (int i = 0; i < parentScriptNodeList.getLength(); i++) {
				Node parentScriptNode = parentScriptNodeList.item(i);
				if (parentScriptNode instanceof Element && parentScriptNode.getNodeName().equals(parentScriptElementName)) {
					NodeList scriptNodeList = parentScriptNode.getChildNodes();
					for (int j = 0; j < scriptNodeList.getLength(); j++) {
						Node scriptNode = scriptNodeList.item(j);
						if (scriptNode instanceof Element && scriptNode.getNodeName().equals(SCRIPT)) {

							// Get attributes for this script
							Element e = (Element) scriptNode;
							String scriptName = e.getAttribute(NAME);
							String nlsDescrip = e.getAttribute("nls_descrip");
							String filePath = e.getAttribute(FILEPATH);
							if (NullOrEmpty.nullOrEmpty(scriptName))
								throw new IllegalStateException(InstallerMessages.format("NOTFOUND_ATTR_NAME", NAME, UPGRADEVERSIONSXML));

							// Get arguments for this script
							List<String> args = ScriptXML.getArguments(scriptName, scriptNode, params, UPGRADEVERSIONSXML);

							// Create script
							scripts.create(scriptName, args, nlsDescrip, filePath);
						}
					}
				}
			}
		}
		return scripts;
	}

	
	/**
	 * Only direct team children count. Each team becomes a folder path, e.g. version "2.0" with
	 * team "core" gives "upgrade/2.0/core/". The list is empty, never null, when there are none,
	 * so the caller's empty check skips the version.
	 */
	private List<String> getTeamFolders(String version, Node upgradeNode) throws Exception {
		List<String> teams = new ArrayList<String>();
		if (upgradeNode.hasChildNodes()) {
			NodeList teamNodeList = upgradeNode.getChildNodes();
			for (int i = 0; i < teamNodeList.getLength(); i++) {
				Node teamNode = teamNodeList.item(i);
				// Get team folder for this version
				if (teamNode instanceof Element && teamNode.getNodeName().equals(TEAM)) {
					Element e = (Element) teamNode;
					String name = e.getAttribute(NAME);
					if (NullOrEmpty.nullOrEmpty(name))
						throw new IllegalStateException(InstallerMessages.format("NOTFOUND_ATTR_NAME", NAME, UPGRADEVERSIONSXML));
					teams.add(getVersionTeamFolder(version, name));
				}
			}
		}
		return teams;
	}


	private String getVersionTeamFolder(String version, String teamName) {
		return UPGRADEFOLDER + version + "/" + teamName + "/";
	}
	
	protected List<String> getVersions() {
		return versions;
	}
	
	protected Map<String,List<String>> getVersionFolders() {
		return versionFolders;
	}

	protected Scripts getInitialScripts() {
		return initScripts;
	}

	protected Scripts getFinalScripts() {
		return finalScripts;
	}

	protected Scripts getUpdateVersionScripts() {
		return updVersionScripts;
	}

	/**
	 * Being true requires a kept version with teams; kept versions without teams alone do not make
	 * an upgrade required.
	 */
	protected boolean isUpgradeRequired() {
		if ((versionFolders != null) && (!versionFolders.isEmpty()))
			return true;
		return false;
	}
}
