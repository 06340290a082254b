/*
 * Static access to the application's default shared preferences; init must be called with a
 * context before any other method.
 */
package net.jalrono.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class Preferences {
    private static SharedPreferences preferences;

    /**
     * Only this accessor checks for a missing init and throws; the typed put and get helpers use
     * the field directly.
     */
    public static SharedPreferences instance() {
        if (preferences == null) {
            throw new RuntimeException("Settings not initialized, please call Settings.init() first");
        }

        return preferences;
    }

    public static void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void putString(String key, String value) {
        // apply makes the new value visible to later reads at once and writes it to disk in the
        // background.
        preferences.edit().putString(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public static void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public static void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    /**
     * Reads the stored int with 0 as the default and writes back one more, so a missing key
     * becomes 1; the read and the write are separate steps.
     */
    public static void increment(String key) {
        int value = getInt(key, 0);
        ++value;

        putInt(key, value);
    }
}
