/*
 * Picks a result-set renderer by case-insensitive type name: html, csv or json.
 */
package oracle.dbtools.lsp;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface GridRenderer {

    public String render(ResultSet rs) throws SQLException;

    static GridRenderer factory(String type) {
        if ("html".equalsIgnoreCase(type))
            return new HtmlRenderer();

        else if ("csv".equalsIgnoreCase(type))
            return new CsvRenderer();

        else if ("json".equalsIgnoreCase(type))
            return new JsonRenderer(); // not implemented yet

       // Any other name, null included, ends in an AssertionError naming the type.
       throw new AssertionError("VT: mismatching type: "+type);
    }
}
