/*
 * Sets the two @Inject fields of SettingsFragment, one static method per field, by assigning the
 * package-private fields directly, which requires the same package.
 */
package net.jalrono.settings.fragments;

import net.jalrono.settings.contracts.PreferencesContract;
import net.jalrono.updates.contracts.UpdatesContract;

public final class SettingsFragment_MembersInjector {
  public static void injectUpdatesPresenter(SettingsFragment instance, UpdatesContract.Presenter updatesPresenter) {
    instance.updatesPresenter = updatesPresenter;
  }

  public static void injectPreferences(SettingsFragment instance, PreferencesContract preferences) {
    instance.preferences = preferences;
  }
}
