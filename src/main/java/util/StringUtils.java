package util;

/**
 * Small string helpers.
 */
public class StringUtils {

    /** Joins the parts with the separator, e.g. {"a","b"} and "," give "a,b". */
    public static String join(String[] parts, String separator) {
        return String.join(separator, parts);
    }
}
