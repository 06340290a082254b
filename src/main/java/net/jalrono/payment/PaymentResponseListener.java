/*
 * Callback contract for one purchase: success, or failure with a status code.
 */
package net.jalrono.payment;

import net.jalrono.api.ResponseListener;

public interface PaymentResponseListener extends ResponseListener {
    void onPurchase();

    void onPurchaseFailure(int statusCode);
}
