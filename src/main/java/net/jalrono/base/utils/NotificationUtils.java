/*
 * Registers the app's general notification channel, named after the app name, with sound and
 * vibration turned off.
 */
package net.jalrono.base.utils;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import net.jalrono.R;

public class NotificationUtils {

    /**
     * Uses a class that exists only from Android O, so callers must check the SDK level first.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void createNotificationChannel(Context ctx) {
        String appName = ctx.getString(R.string.app_name);
        NotificationChannel channel = new NotificationChannel("jalrono_general", appName, NotificationManager.IMPORTANCE_DEFAULT);
        // A null sound and no vibration make every notification on this channel silent.
        channel.setSound(null, null);
        channel.enableVibration(false);
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    private NotificationUtils() {
    }

}
