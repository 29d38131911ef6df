/*
 * Size-based list helpers: empty input maps to the shared EmptyList.INSTANCE, while larger inputs
 * are wrapped from an array or passed through.
 */
package app.collections;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

class CollectionsKt extends JvmCollections {
    public static final <T> List<T> emptyList() {
        return EmptyList.INSTANCE;
    }

    public static <T> List<T> listOf(T... elements) {
        Intrinsics.checkNotNullParameter(elements, "elements");
        // No elements gives the shared empty list rather than wrapping a zero-length array;
        // otherwise JvmArrays.asList wraps the given array.
        return elements.length > 0 ? JvmArrays.asList(elements) : emptyList();
    }

    public static void throwIndexOverflow() {
        throw new ArithmeticException("Index overflow has happened.");
    }

    public static <T> List<T> optimizeReadOnlyList(List<? extends T> list) {
        Intrinsics.checkNotNullParameter(list, "<this>");
        int size = list.size();

        if (size == 0) {
            return emptyList();
        }
        // Two or more elements return the same list object, only cast; exactly one, e.g. [x], is
        // rebuilt through JvmCollections.listOf(x).
        if (size != 1) {
            return (List<T>) list;
        }
        return JvmCollections.listOf(list.get(0));
    }
}
