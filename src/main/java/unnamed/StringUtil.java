package unnamed;

/**
 * String helpers.
 */
public final class StringUtil {
    /** Whether both strings are equal; either may be null. */
    public static boolean areEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
