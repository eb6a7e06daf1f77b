package oracle.dbtools.common.immutables;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A collection that cannot be changed, in the order it was given.
 */
public class ImmutableCollection<E> extends AbstractCollection<E> {
    ImmutableCollection(Collection<? extends E> elements) {
        this.elements = List.copyOf(elements);
    }

    @Override
    public Iterator<E> iterator() {
        return elements.iterator();
    }

    @Override
    public int size() {
        return elements.size();
    }

    private final List<E> elements;
}
