/*
 * Formats a number of seconds as a count of whole days or as a 24-hour clock string.
 */
package net.jalrono.base.utils;

import android.content.Context;

import java.util.Locale;

import net.jalrono.R;

public final class Time {

    public static String secondsToDays(Context context, int seconds) {
        // Integer division drops partial days: 200000 seconds gives 2, which takes the few form.
        int days = seconds / 86400;
        return IntegerExtend.declineWithNum(
            days,
            context.getString(R.string.day),
            context.getString(R.string.day23),
            context.getString(R.string.days)
        );
    }

    public static String secondsToHHMMSS(int seconds) {
        // Hours wrap at 24, so 90000 seconds gives "01:00:00", and 3725 gives "01:02:05";
        // Locale.US keeps the digits ASCII.
        int secs = seconds % 60;
        int minutes = (seconds / 60) % 60;
        int hours = (seconds / 3600) % 24;
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs);
    }

    private Time() {
    }

}
