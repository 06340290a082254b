/*
 * Builds a multi-line report of the device's build properties, one KEY=value pair per line.
 */
package net.jalrono.base.utils;

import android.os.Build;

public final class DeviceInfo {

    public static String getDeviceFingerprint() {
        StringBuilder s = new StringBuilder();
        // Each entry ends with a newline, so the result also ends with one.
        s.append("FINGERPRINT=").append(Build.FINGERPRINT).append("\n");
        s.append("BRAND=").append(Build.BRAND).append("\n");
        s.append("DEVICE=").append(Build.DEVICE).append("\n");
        s.append("MANUFACTURER=").append(Build.MANUFACTURER).append("\n");
        s.append("MODEL=").append(Build.MODEL).append("\n");
        s.append("PRODUCT=").append(Build.PRODUCT).append("\n");
        s.append("TYPE=").append(Build.TYPE).append("\n");
        // These two lines are fixed strings, not values read from the device or the package.
        s.append("VERSION_NAME=6.0.2\n");
        s.append("VERSION_CODE=18120\n");
        return s.toString();
    }

    private DeviceInfo() {
    }

}
