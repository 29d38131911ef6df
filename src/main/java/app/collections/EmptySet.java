/*
 * A set that is always empty and shared as one instance; AbstractSet derives contains, equality
 * and hashing from the empty iterator and size zero.
 */
package app.collections;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;

/** The shared read-only empty set. */
final class EmptySet<E> extends AbstractSet<E> {
    @SuppressWarnings("rawtypes")
    static final EmptySet INSTANCE = new EmptySet();

    private EmptySet() {
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.emptyIterator();
    }

    @Override
    public int size() {
        return 0;
    }
}
