package net.jalrono.settings.contracts;

/**
 * Reads strings and ints by key with a fallback default, and writes ints.
 */
public interface PreferencesContract {
    String getString(String key, String defValue);

    int getInt(String key, int defValue);

    void putInt(String key, int value);
}
