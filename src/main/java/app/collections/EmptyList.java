/*
 * A list that is always empty and shared as one instance; AbstractList derives iteration, contains
 * and equality from size zero.
 */
package app.collections;

import java.util.AbstractList;
import java.util.RandomAccess;

/** The shared read-only empty list. */
final class EmptyList<E> extends AbstractList<E> implements RandomAccess {
    @SuppressWarnings("rawtypes")
    static final EmptyList INSTANCE = new EmptyList();

    private EmptyList() {
    }

    @Override
    public E get(int index) {
        // Every index fails, zero included.
        throw new IndexOutOfBoundsException("Empty list doesn't contain element at index " + index + ".");
    }

    @Override
    public int size() {
        return 0;
    }
}
