package app.collections;

import java.util.Collections;
import java.util.Set;

class JvmSets {
    /** A read-only set of the one element. */
    public static <T> Set<T> setOf(T element) {
        return Collections.singleton(element);
    }
}
