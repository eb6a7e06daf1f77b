package oracle.dbtools.lsp.features;

import oracle.dbtools.lsp.Jsonable;

public class ColorPresentation implements Jsonable{
	
	String label;
	
	public ColorPresentation(String label) {
		this.label = label;
	}
	
	@Override
	public String toJson() {
		// The label is emitted verbatim, so it must already be a valid JSON value.
		return "{ \"label\": " + label + ", " + "\"textEdit\": false }";
	}

}
