/*
 * Describes a foldable span of lines with a kind string, which defaults to "region", and writes it
 * as JSON.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.lsp.Jsonable;

public class FoldingRange implements Jsonable {
	
	int startLine;
	int endLine;
	String kind;
	
	public FoldingRange(int startLine, int endLine, String kind) {
		this.startLine = startLine;
		this.endLine = endLine;
		this.kind = kind;
	}
	
	public FoldingRange(int from, int to) {
		this(from, to, "region");
	}
	
	@Override
	public String toJson() {
		return "{" + "\"startLine\":" + startLine + "," + "\"endLine\":" + endLine + "," + "\"kind\":" + "\"" + kind + "\"" + "}";
	}
	
	@Override
	public boolean equals(Object obj) {
		// Equality and the hash use only the two line numbers, so in a HashSet two ranges that
		// differ only in kind collapse into one.
		FoldingRange cmp = (FoldingRange)obj;
		return (cmp.startLine == startLine && cmp.endLine == endLine);
	}
	
	@Override
	public int hashCode() {
		return startLine + endLine;
	}

}
