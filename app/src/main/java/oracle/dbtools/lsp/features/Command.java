/*
 * Holds a command's title, its identifier and an optional single argument, and writes them as a
 * JSON object string.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.lsp.Jsonable;
import oracle.dbtools.parser.json.Util;

public class Command implements Jsonable {
	
	String title;
	String command;
	String argument = null;
	
	public Command(String title, String command) {
		this.title = title;
		this.command = command;
	}
	
	public Command(String title, String command, String argument) {
		this.title = title;
		this.command = command;
		this.argument = argument;
	}
	
	@Override
	public String toJson() {
		// Without an argument the arguments key is omitted; otherwise the one argument, passed
		// through Util.sugarcoatText, becomes a one-element string array.
		if (argument == null) {
			return "{ \"title\": " + "\"" + title + "\", " + "\"command\": " + "\"" + command + "\" }";
		} else {
			return "{ \"title\": " + "\"" + title + "\", " + "\"command\": " + "\"" + command + "\" " + ", \"arguments\": " + "[\"" + Util.sugarcoatText(argument) + "\"] }";
		}
					
	}

}
