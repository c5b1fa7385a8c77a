/**
 * Appends an int's decimal text to a StringBuffer; it has no instances.
 */
public class StringUtil {

    private StringUtil() {
    }

    public static void appendInt(StringBuffer buffer, int value) {
        buffer.append(value);
    }
}
