package oracle.dbtools.common.immutables;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A set that cannot be changed, in the order its elements were added.
 */
public class ImmutableSet<E> extends AbstractSet<E> {
    private ImmutableSet(Set<E> elements) {
        this.elements = Collections.unmodifiableSet(elements);
    }

    @Override
    public Iterator<E> iterator() {
        return elements.iterator();
    }

    @Override
    public int size() {
        return elements.size();
    }

    private final Set<E> elements;

    public static class Builder<E> {
        public Builder<E> add(E element) {
            elements.add(element);
            return this;
        }

        public ImmutableSet<E> build() {
            return new ImmutableSet<>(new LinkedHashSet<>(elements));
        }

        private final Set<E> elements = new LinkedHashSet<>();
    }
}
