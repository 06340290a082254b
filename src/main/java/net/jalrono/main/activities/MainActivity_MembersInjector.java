/*
 * Assigns a supplied updates presenter straight into the given MainActivity's package-visible
 * field.
 */
package net.jalrono.main.activities;

import net.jalrono.updates.contracts.UpdatesContract;

public final class MainActivity_MembersInjector {

  public static void injectUpdatesPresenter(
      MainActivity instance, UpdatesContract.Presenter updatesPresenter) {
    instance.updatesPresenter = updatesPresenter;
  }
}
