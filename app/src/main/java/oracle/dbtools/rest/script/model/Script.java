package oracle.dbtools.rest.script.model;

import java.util.Iterator;
import java.util.List;

/**
 * The processes a script runs, in order.
 */
public record Script(List<SQLProcess> processes) implements Iterable<SQLProcess> {
    @Override
    public Iterator<SQLProcess> iterator() {
        return processes.iterator();
    }
}
