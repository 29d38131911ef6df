package app.collections;

import java.util.Arrays;
import java.util.List;

class JvmArrays {
    /** A fixed-size list view of the array. */
    static <T> List<T> asList(T[] array) {
        return Arrays.asList(array);
    }
}
