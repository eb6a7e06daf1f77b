/*
 * Reads the ordered list of team names for one operation from an order XML under the "db/"
 * resource base. getTeamOrderList maps the process type to its order file, loads it through a
 * private instance and returns the name attribute of each team element in document order. Unknown
 * process types give null, and failures surface as IOException.
 */
package oracle.dbtools.installer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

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

public class TeamOrder {

	/**
	 * Paths are relative to the db/ base set in getTeamOrder.
	 */
	private static final String INSTALLORDERXML = "install/install_order.xml";
	private static final String UNINSTALLORDERXML = "uninstall/uninstall_order.xml";
	private static final String VALIDATEORDERXML = "validate/validate_order.xml";
	private static final String MIGRATEOAPEXORDERXML = "migrate/migrate_order.xml";
	private static final String EXPORTSNAPSHOTORDERXML = "export/snapshot/export_order.xml";
	private static final String IMPORTSNAPSHOTORDERXML = "import/snapshot/import_order.xml";

	private static final String TEAM = "team";
	private static final String NAME = "name";

	public static final List<String> getTeamOrderList(ClassLoaderResources clResources, String processType)
			throws IOException {
		List<String> teamOrderList = null;
		String orderFile = null;
		switch (processType) {
		case "install":		orderFile = INSTALLORDERXML;
			break;
		case "validate":	orderFile = VALIDATEORDERXML;
			break;
		// Reset-password runs over the same team list as validate, matching ScriptXML, which reads
		// its XML from the validate/<team>/ folders.
		case "reset.passwords":		orderFile = VALIDATEORDERXML;
			break;
		case "uninstall":	orderFile = UNINSTALLORDERXML;
			break;
		case "migrate.apex.rest":	orderFile = MIGRATEOAPEXORDERXML;
			break;
		case "export.snapshot":		orderFile = EXPORTSNAPSHOTORDERXML;
			break;
		case "import.snapshot":		orderFile = IMPORTSNAPSHOTORDERXML;
			break;
		// An unrecognised type leaves orderFile null, so null is returned without touching
		// resources; a null processType throws NullPointerException from the string switch.
		default:
			break;
		}
		if (orderFile != null)
			teamOrderList = (new TeamOrder()).getTeamOrder(clResources, orderFile);
		return teamOrderList;
	}


	private TeamOrder() {
	}

	private List<String> getTeamOrder(ClassLoaderResources clResources, String fileName) throws IOException {
		InputStream content = null;
		try {
			// search from the db/ base folder
			Resources resources = ResourcesContainer.builder(clResources).base("db/").build();
			Resource resource = resources.get(fileName);
			if (resource == null) {
				throw new IOException(InstallerMessages.format("ERR_RESOURCE_NULL", fileName));
			}
			content = resource.inputStream();
			if (content == null) {
				throw new IOException(InstallerMessages.format("ERR_CONTENT_NULL", fileName));
			}
			return teamsFromXML(content, fileName);
		} catch (Exception e) {
			// IOExceptions pass through as they are; anything else is wrapped so callers only see
			// IOException.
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
	 * Returns null if the document has no child nodes and an empty list if it has no team
	 * elements. Team elements are found anywhere in the document, and their order in the file is
	 * the order of the list. A team without a non-empty name fails with an IllegalStateException,
	 * which is then wrapped in an IOException.
	 */
	private List<String> teamsFromXML(InputStream content, String fileName) throws IOException {
		List<String> teams = null;
		try {
			Document doc = XPaths.parse(content);
			if (doc.hasChildNodes()) {				
				teams = new ArrayList<String>();
				NodeList teamNodeList = doc.getElementsByTagName(TEAM);
				if (teamNodeList != null) {
					for (int i = 0; i < teamNodeList.getLength(); i++) {
						Node teamNode = teamNodeList.item(i);
						// Get the name of this team
						Element e = (Element) teamNode;
						String name = e.getAttribute(NAME);
						if (NullOrEmpty.nullOrEmpty(name))
							throw new IllegalStateException(
									InstallerMessages.format("NOTFOUND_ATTR_NAME", NAME, fileName));
						teams.add(name);
					}
				}
			}
			return teams;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

}
