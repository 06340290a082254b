/*
 * Instance-based wrapper over the default shared preferences that offers string reads and int
 * reads and writes through PreferencesContract.
 */
package net.jalrono.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.jalrono.settings.contracts.PreferencesContract;

public class Preferences2 implements PreferencesContract {

    public final SharedPreferences preferences;

    public Preferences2(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    @Override
    public void putInt(String key, int value) {
        // apply writes in the background, but a following getInt on the same preferences already
        // sees the new value.
        preferences.edit().putInt(key, value).apply();
    }

    @Override
    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }
}
