/*
 * Callback contract for loading subscriptions: it delivers the SubscriptionResponse, or a status
 * code on failure.
 */
package net.jalrono.payment;

import net.jalrono.api.ResponseListener;
import net.jalrono.payment.models.SubscriptionResponse;

public interface SubscriptionsResponseListener extends ResponseListener{
    void onSubscriptions(SubscriptionResponse subscriptions);

    void onSubscriptionsFailure(int statusCode);
}
