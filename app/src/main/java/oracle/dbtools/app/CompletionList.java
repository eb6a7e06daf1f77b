package oracle.dbtools.app;

import java.util.ArrayList;
import java.util.List;

/**
 * The completions for a place in SQL text, keywords first, then tables, then columns.
 */
public class CompletionList {

    public final List<CompletionItem> entries = new ArrayList<CompletionItem>();

    public int size() {
        return entries.size();
    }
}
