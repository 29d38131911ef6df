package v4;

/** Parameter checks of the collection helpers. */
public class g_2 {
    /** Throws when the named parameter is null. */
    public static void e(Object value, String paramName) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + paramName);
        }
    }
}
