/*
 * Holds a symbol's name, range and integer kind and writes them as JSON, emitting the same range
 * for both range and selectionRange.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.lsp.Jsonable;
import oracle.dbtools.parser.json.Util;

public class DocumentSymbol implements Jsonable {
	
	String name;
	Range range;
	int kind;
	
	public DocumentSymbol(String name, Range range, int kind) {
		this.name = name;
		this.range = range;
		this.kind = kind;
	}
	
	@Override
	public String toJson() {
		return "{ \"name\": " + "\"" + Util.sugarcoatText(name) + "\", " + "\"range\": " + range.toJson() + ", " +  "\"selectionRange\": " + range.toJson() + ", " + "\"kind\": " + kind + " }";
	}

}
