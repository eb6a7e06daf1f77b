/*
 * Pairs a document URI with a range and writes them as a JSON object with uri and range keys.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.lsp.Jsonable;

public class Location implements Jsonable {

		String uri;
		Range range;
		
		public Location(String uri, Range range) {
			this.uri = uri;
			this.range = range;
		}
		
		@Override
		public String toJson() {
			return "{ \"uri\": " + "\"" + uri + "\", \"range\": " + range.toJson() + " }";
		}

}
