/*
 * Pairs a source range with an optional command and renders them as a JSON object; the
 * string-taking constructors build the Command themselves.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.lsp.Jsonable;

public class CodeLens  implements Jsonable{
	
	Range range;
	Command command = null;
	
	public CodeLens(Range range) {
		this.range = range;
	}
	
	public CodeLens(Range range, Command command) {
		this.range = range;
		this.command = command;
	}
	
	public CodeLens(Range range, String title, String command) {
		this.range = range;
		this.command = new Command(title,command);
	}
	
	public CodeLens(Range range, String title, String command, String argument) {
		this.range = range;
		this.command = new Command(title,command,argument);
	}	
	
	@Override
	public String toJson() {
		// With no command, the "command" key is omitted rather than written as null.
		return "{ \"range\": " + range.toJson() + (command == null ? "" : ", \"command\": " + command.toJson()) + " }";
	}

}
