package oracle.dbtools.rest.script.model;

import java.util.Iterator;
import java.util.List;

/**
 * The requests one process of a script runs, in order.
 */
public record SQLProcess(List<SQLRequest> requests) implements Iterable<SQLRequest> {
    @Override
    public Iterator<SQLRequest> iterator() {
        return requests.iterator();
    }
}
