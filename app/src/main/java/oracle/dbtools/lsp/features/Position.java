package oracle.dbtools.lsp.features;

import oracle.dbtools.lsp.Jsonable;

/**
 * A place in a document: line and character, both counted from 0.
 */
public class Position implements Jsonable {
	
	int line;
	int character;
	
	public Position(int line, int character) {
		this.line = line;
		this.character = character;
	}
	
	@Override
	public String toJson() {
		return "{ \"line\": " + line + ", \"character\": " + character + " }";
	}

}
