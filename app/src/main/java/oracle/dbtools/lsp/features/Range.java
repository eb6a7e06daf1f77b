package oracle.dbtools.lsp.features;

import oracle.dbtools.lsp.Jsonable;

/**
 * The span of a document from start up to end, end excluded.
 */
public class Range implements Jsonable {
	
	Position start;
	Position end;
	
	public Range(Position start, Position end) {
		this.start = start;
		this.end = end;
	}
	
	@Override
	public String toJson() {
		return "{ \"start\": " + start.toJson() + ", \"end\": " + end.toJson() + " }";
	}

}
