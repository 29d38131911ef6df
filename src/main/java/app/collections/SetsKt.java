/*
 * Picks a compact read-only set by size: 0 gives the shared EmptySet.INSTANCE, 1 gives
 * JvmSets.setOf of the sole element, and larger sets come back as the same object.
 */
package app.collections;

import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

class SetsKt extends JvmSets {
    public static final <T> Set<T> emptySet() {
        return EmptySet.INSTANCE;
    }

    public static final <T> Set<T> optimizeReadOnlySet(Set<? extends T> set) {
        Intrinsics.checkNotNullParameter(set, "<this>");
        int size = set.size();
        if (size == 0) {
            return emptySet();
        }
        if (size != 1) {
            return (Set<T>) set;
        }
        return JvmSets.setOf(set.iterator().next());
    }
}
