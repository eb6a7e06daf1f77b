package oracle.dataingest.metadata;

import java.util.Map;
import java.util.Objects;

import oracle.dataingest.metadata.model.Column;

/**
 * How a source column's type is declared at the target.
 */
public class QueryDataTypeMapping {

    /**
     * The column's type as written in CREATE TABLE.
     */
    public String columnDefinition(Column column) {
        String type = column.getDataType();
        switch (type) {
        case "NUMBER":
            if (column.getPrecision() == null) {
                return Integer.valueOf(0).equals(column.getScale()) ? "INTEGER" : type;
            }
            return type + "(" + column.getPrecision() + "," + (column.getScale() == null ? 0 : column.getScale()) + ")";
        case "FLOAT":
            return column.getPrecision() == null ? type : type + "(" + column.getPrecision() + ")";
        case "VARCHAR2":
        case "CHAR":
            return "CHAR".equals(column.getCharacterSemantics()) ? type + "(" + column.getChar_length() + " CHAR)"
                    : type + "(" + column.getExpandedByteLength() + " BYTE)";
        case "NVARCHAR2":
        case "NCHAR":
            return type + "(" + column.getChar_length() + ")";
        case "RAW":
            return type + "(" + column.getData_length() + ")";
        default:
            return type;
        }
    }

    /**
     * The bytes a column of byte length semantics needs at the target: its length, or up to four
     * bytes a character when the two databases' character sets differ.
     */
    public Integer expandedByteLength(String type, Integer length, String semantics,
                                      Map<String, String> sourceNLSParameterValues,
                                      Map<String, String> targetNLSParameterValues) {
        if (length == null || !"BYTE".equals(semantics) || Objects.equals(sourceNLSParameterValues.get(CHARACTERSET),
                targetNLSParameterValues.get(CHARACTERSET))) {
            return length;
        }
        int max = "CHAR".equals(type) ? 2000 : "EXTENDED".equals(targetNLSParameterValues.get("MAX_STRING_SIZE")) ? 32767 : 4000;
        return Math.min(length * 4, max);
    }

    private static final String CHARACTERSET = "NLS_CHARACTERSET";
}
