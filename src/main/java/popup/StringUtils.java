/*
 * Tells whether a string is non-null with at least one character; a string of only whitespace
 * counts as non-empty.
 */
package popup;

public class StringUtils {
	
    public static boolean isNotEmpty(String str) {
        if (null == str || str.isEmpty()) {
            return false;
        }
        return true;
    }
    
}
