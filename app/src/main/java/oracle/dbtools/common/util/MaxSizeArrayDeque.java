package oracle.dbtools.common.util;

import java.util.ArrayDeque;

/**
 * A deque that holds at most maxSize elements: adding to a full deque drops the element at the
 * other end.
 */
public class MaxSizeArrayDeque<E> extends ArrayDeque<E> {
    public MaxSizeArrayDeque(int maxSize) {
        super(maxSize);
        this.maxSize = maxSize;
    }

    @Override
    public synchronized void addFirst(E e) {
        if (size() >= maxSize) {
            pollLast();
        }
        super.addFirst(e);
    }

    @Override
    public synchronized void addLast(E e) {
        if (size() >= maxSize) {
            pollFirst();
        }
        super.addLast(e);
    }

    private final int maxSize;
    private static final long serialVersionUID = 1L;
}
