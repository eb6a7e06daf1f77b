/*
 * Builds read-only sets. The builder gathers elements in a LinkedHashSet, dropping duplicates by
 * equals, and build() copies them into a TreeSet when the ordering is SORTED, or a LinkedHashSet
 * otherwise.
 */
package oracle.dbtools.common.immutables;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.common.util.Ordering;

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

        public Builder<E> ordering(Ordering ordering) {
            this.ordering = ordering;
            return this;
        }

        /**
         * The comparator that SORTED ordering sorts by; it makes this a builder of its type.
         */
        @SuppressWarnings("unchecked")
        public <T> Builder<T> comparator(Comparator<? super T> comparator) {
            this.comparator = (Comparator<? super E>) comparator;
            // Only the type parameter changes; the same builder, with the elements it already
            // holds, is returned.
            return (Builder<T>) this;
        }

        public ImmutableSet<E> build() {
            // With SORTED and no comparator, the TreeSet uses natural ordering, so elements must
            // be Comparable. It also drops elements that compare as 0. For example, b then a added
            // under SORTED iterate as a, b.
            Set<E> set = ordering == Ordering.SORTED ? new TreeSet<>(comparator) : new LinkedHashSet<>();
            set.addAll(elements);
            return new ImmutableSet<>(set);
        }

        private final Set<E> elements = new LinkedHashSet<>();
        private Ordering ordering = Ordering.INSERTION;
        private Comparator<? super E> comparator;
    }
}
