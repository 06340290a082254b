/*
 * A log message with a level and the time it was created. toString renders it as time of day with
 * milliseconds, e.g. "14:03:07.045 | ERROR: msg". Level 1 adds WARNING, level 2 adds ERROR, and
 * any other level has no prefix.
 */
package net.jalrono.connection.models;

import java.util.Calendar;
import java.util.Locale;

public class LogItem {
    public final int level;
    public final long timestamp;
    public final String message;

    public LogItem(int level, String message) {
        this.timestamp = System.currentTimeMillis();
        this.level = level;
        this.message = message;
    }

    @Override
    public String toString() {
        calendar.setTimeInMillis(timestamp);
        switch (level) {
            case 1:
                return String.format(Locale.US, "%tT.%tL | WARNING: %s", calendar, calendar, message);
            case 2:
                return String.format(Locale.US, "%tT.%tL | ERROR: %s", calendar, calendar, message);
            default:
                return String.format(Locale.US, "%tT.%tL | %s", calendar, calendar, message);
        }
    }

    /**
     * One Calendar is shared by every item and is set to each item's timestamp before formatting.
     */
    private static final Calendar calendar = Calendar.getInstance();
}
