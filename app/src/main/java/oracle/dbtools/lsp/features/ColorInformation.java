/*
 * Pairs a range with a color, joining their own JSON forms into one object under range and color
 * keys.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.lsp.Jsonable;

public class ColorInformation implements Jsonable{
	
	Range range;
	Color color;
	
	public ColorInformation(Range range, Color color) {
		this.range = range;
		this.color=color;
	}
	
	@Override
	public String toJson() {
		return "{ \"range\": " + range.toJson() + ", " + "\"color\": " + color.toJson() + " }";
	}

}
