/*
 * Holds one label and writes it out as an LSP color presentation JSON object.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.lsp.Jsonable;
import oracle.dbtools.parser.json.Util;

public class ColorPresentation implements Jsonable{
	
	String label;
	
	public ColorPresentation(String label) {
		this.label = label;
	}
	
	@Override
	public String toJson() {
		// The label passes through Util.sugarcoatText before quoting, and textEdit is always
		// written as false.
		return "{ \"label\": \"" + Util.sugarcoatText(label) + "\", " + "\"textEdit\": false }";
	}

}
