/*
 * Static entry points for level-tagged log messages and parameterised events; both return
 * immediately.
 */
package app.util;

import java.util.Map;

public class EventLogger {
    public static void logMessage(String level, String priority, String message) {
        return;
    }

    public static void logEvent(String event, Map<String, String> params) {
        return;
    }
}
