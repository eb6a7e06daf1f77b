/*
 * Pairs a range with a message and writes a JSON object in which the message text goes through
 * Util.sugarcoatText before being quoted.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.lsp.Jsonable;
import oracle.dbtools.parser.json.Util;

public class Diagnostic implements Jsonable{
	
	Range range;
	String message;
	
	public Diagnostic(Range range, String message) {
		this.range = range;
		this.message=message;
	}
	
	@Override
	public String toJson() {
		return "{ \"range\": " + range.toJson() + ", " + "\"message\": " + "\"" + Util.sugarcoatText(message) + "\" }";
	}

}
