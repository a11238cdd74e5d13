/*
 * Derives log tags from the class's simple name, so tags follow the class.
 */
package za.co.lannelor.util;

public class LogUtils {

    /**
     * A log tag from the class's simple name.
     */
    public static String makeLogTag(Class<?> cls) {
        return cls.getSimpleName();
    }
}
