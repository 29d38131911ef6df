package app.collections;

import java.util.Collections;
import java.util.List;

class JvmCollections {
    /** A read-only list of the one element. */
    public static <T> List<T> listOf(T element) {
        return Collections.singletonList(element);
    }
}
