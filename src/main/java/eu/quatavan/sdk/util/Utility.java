package eu.quatavan.sdk.util;

/**
 * Null-safe comparison and text helpers of the SDK.
 */
public class Utility {

    /**
     * True when both are null or a equals b.
     */
    public static boolean areObjectsEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * The items' string values with glue between them, e.g. (", ", ["a", "b"]) gives "a, b".
     */
    public static String implode(String glue, Object[] items) {
        return eu.quatavan.util.Utility.implode(glue, items);
    }
}
