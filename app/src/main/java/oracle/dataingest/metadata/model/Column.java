/*
 * Holds the dictionary facts of one column, fixed at construction, together with settings filled
 * in later by the readers: the create flag, the target column name, the column type and the NOT
 * NULL, validated and rely flags. TableColumnReader builds one per dictionary row, and for source
 * columns sets the create flag and target name right away. The fixed part never changes, but the
 * later settings can be set again at any time.
 */
package oracle.dataingest.metadata.model;

/**
 * A table column as the dictionary describes it. The name is kept enquoted. Lengths, precision
 * and scale are null where the type has none; the expanded byte length is the length in bytes a
 * target column needs for the source's data.
 */
public class Column {

    private final String name;
    private final String dataType;
    private final Integer data_length;
    private final Integer char_length;
    private final Integer scale;
    private final Integer precision;
    private final String characterSemantics;
    private final Integer position;
    private final boolean nullable;
    private final boolean hasDefaultValue;
    private final Integer expandedByteLength;
    private boolean isCreateTable;
    private String targetColumnName;
    /**
     * 0 until setColumnType is called.
     */
    private int columnType;
    private boolean isNotNullConstraint;
    /**
     * Validated and rely use Boolean so they stay null until set, which tells an unset state apart
     * from false; their setters take a primitive, so once set they are never null again.
     */
    private Boolean isValidated;
    private Boolean isRely;

    /**
     * For a column known only by name: nullable, with no default, and every type, length, position
     * and expanded length left null.
     */
    public Column(String name) {
        this(name, null, null, null, null, null, null, null, true, false, null);
    }

    public Column(String name, String dataType, Integer data_length, Integer char_length, Integer scale,
                  Integer precision, String characterSemantics, Integer position, boolean nullable,
                  boolean hasDefaultValue, Integer expandedByteLength) {
        this.name = name;
        this.dataType = dataType;
        this.data_length = data_length;
        this.char_length = char_length;
        this.scale = scale;
        this.precision = precision;
        this.characterSemantics = characterSemantics;
        this.position = position;
        this.nullable = nullable;
        this.hasDefaultValue = hasDefaultValue;
        this.expandedByteLength = expandedByteLength;
    }

    /**
     * Orders columns by name, as -1, 0 or 1.
     */
    public int compare(Column column1, Column column2) {
        // Uses String.compareTo on the enquoted names, which orders by UTF-16 code units, so "B"
        // sorts before "a"; it reads only its two arguments, not this column.
        return Integer.signum(column1.getName().compareTo(column2.getName()));
    }

    public String getName() {
        return name;
    }

    public String getDataType() {
        return dataType;
    }

    public Integer getData_length() {
        return data_length;
    }

    public Integer getChar_length() {
        return char_length;
    }

    public Integer getScale() {
        return scale;
    }

    public Integer getPrecision() {
        return precision;
    }

    public String getCharacterSemantics() {
        return characterSemantics;
    }

    public Integer getPosition() {
        return position;
    }

    public boolean isNullable() {
        return nullable;
    }

    /**
     * TableColumnReader sets this to true when the dictionary shows any data_default text.
     */
    public boolean getHasDefaultValue() {
        return hasDefaultValue;
    }

    /**
     * Null when the column has no length; otherwise the source length, or up to four times it when
     * the character sets differ, as worked out by QueryDataTypeMapping.
     */
    public Integer getExpandedByteLength() {
        return expandedByteLength;
    }

    /**
     * False until set; TableColumnReader sets it only on source columns.
     */
    public boolean getIsCreateTable() {
        return isCreateTable;
    }

    public void setIsCreateTable(boolean isCreateTable) {
        this.isCreateTable = isCreateTable;
    }

    /**
     * Null until set; for source columns it is the enquoted mapped name, or the column's own name
     * when no mapping matches.
     */
    public String getTargetColumnName() {
        return targetColumnName;
    }

    public void setTargetColumnName(String targetColumnName) {
        this.targetColumnName = targetColumnName;
    }

    /**
     * 1 for a source column, 2 for a target column.
     */
    public void setColumnType(int columnType) {
        this.columnType = columnType;
    }

    public boolean getIsNotNullConstraint() {
        return isNotNullConstraint;
    }

    public void setIsNotNullConstraint(boolean isNotNullConstraint) {
        this.isNotNullConstraint = isNotNullConstraint;
    }

    public Boolean getIsValidated() {
        return isValidated;
    }

    public void setIsValidated(boolean isValidated) {
        this.isValidated = isValidated;
    }

    public Boolean getIsRely() {
        return isRely;
    }

    public void setIsRely(boolean isRely) {
        this.isRely = isRely;
    }
}
