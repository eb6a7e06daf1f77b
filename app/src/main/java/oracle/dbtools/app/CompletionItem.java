package oracle.dbtools.app;

/**
 * One completion: the text to insert and what it names.
 */
public class CompletionItem {

    public enum Type {
        KEYWORD, TABLE, COLUMN
    }

    public final String entry;
    public final Type type;

    CompletionItem(String entry, Type type) {
        this.entry = entry;
        this.type = type;
    }
}
