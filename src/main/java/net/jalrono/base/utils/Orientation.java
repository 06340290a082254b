/*
 * Locks an activity to its current orientation, including upside-down variants, and unlocks it
 * again.
 */
package net.jalrono.base.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

public final class Orientation {

    public static void lockOrientation(Activity activity) {
        int currentOrientation = activity.getResources().getConfiguration().orientation;
        WindowManager manager = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
        // With no WindowManager the display is treated as unrotated.
        int rotation = manager != null ? manager.getDefaultDisplay().getRotation() : Surface.ROTATION_0;
        // Rotations 0 and 90 map to the normal portrait or landscape constant for the current
        // orientation.
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270) {
            // Rotations 180 and 270 map to the reverse constants; a device turned to 270 while
            // showing landscape is locked to reverse landscape. An undefined orientation sets
            // nothing.
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
        }
    }

    public static void unlockOrientation(Activity activity) {
        // UNSPECIFIED hands the choice back to the system.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    private Orientation() {
    }

}
