/*
 * Sets ForwardingActivity's package-private presenter field directly, giving dependency injection
 * a way to fill it.
 */
package net.jalrono.settings.activities;

import net.jalrono.settings.contracts.ForwardingsContract;

public final class ForwardingActivity_MembersInjector {

  public static void injectPresenter(ForwardingActivity instance, ForwardingsContract.Presenter presenter) {
    instance.presenter = presenter;
  }
}
