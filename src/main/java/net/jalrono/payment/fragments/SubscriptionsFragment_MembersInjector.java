/*
 * Writes the presenter directly into the fragment's presenter field, so that field cannot be
 * private.
 */
package net.jalrono.payment.fragments;

import net.jalrono.payment.contracts.SubscriptionsContract;

public final class SubscriptionsFragment_MembersInjector {
    public static void injectPresenter(SubscriptionsFragment instance,
                                       SubscriptionsContract.Presenter presenter) {
        instance.presenter = presenter;
    }

}
