/*
 * Holds a symbol's name, integer kind and Location, writing one JSON object with the location's
 * own JSON nested under the location key.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.lsp.Jsonable;

public class SymbolInformation implements Jsonable{
	
	String name;
	int kind;
	Location location;
	
	public SymbolInformation(String name, int kind, Location location) {
		this.name = name;
		this.kind = kind;
		this.location = location;
	}
	
	@Override
	public String toJson() {
		return "{ \"name\": " + "\"" + name + "\", " + "\"kind\": " + kind + ", \"location\": " + location.toJson() + " }";
	}

}
