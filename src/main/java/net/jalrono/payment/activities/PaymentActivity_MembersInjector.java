/*
 * Assigns the presenter straight into PaymentActivity's field. This works only because that field
 * is package-private.
 */
package net.jalrono.payment.activities;

import net.jalrono.payment.contracts.PaymentContract;

public final class PaymentActivity_MembersInjector {
    public static void injectPresenter(PaymentActivity instance, PaymentContract.Presenter presenter) {
        instance.presenter = presenter;
    }
}
