package oracle.dbtools.installer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.common.util.NullOrEmpty;

/**
 * The scripts of one script list, in their order, each read from its folder under the db/ base.
 */
public class Scripts implements Iterable<Scripts.Script> {
	public Scripts(String folder) {
		this.folder = folder;
	}

	public void setScriptType(String scriptType) {
		this.scriptType = scriptType;
	}

	/**
	 * Adds a script; a file path names the folder under db/ that holds it, else it lies in this
	 * list's folder.
	 */
	public Script create(String name, List<String> args, String nlsDescrip, String filePath) {
		String in = NullOrEmpty.nullOrEmpty(filePath) ? folder : filePath.endsWith("/") ? filePath : filePath + "/";
		Script script = new Script(in + name, args == null ? List.of() : args, nlsDescrip);
		scripts.add(script);
		return script;
	}

	@Override
	public Iterator<Script> iterator() {
		return scripts.iterator();
	}

	final List<Script> scripts = new ArrayList<>();
	private final String folder;
	String scriptType;

	public static final class Script {
		Script(String path, List<String> args, String nlsDescrip) {
			this.path = path;
			this.args = args;
			this.nlsDescrip = nlsDescrip;
		}

		/** The resource path under db/. */
		final String path;
		final List<String> args;
		final String nlsDescrip;
	}
}
