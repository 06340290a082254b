/*
 * Gson model of a subscriptions reply: a bonus value plus the list of offered Subscription
 * entries.
 */
package net.jalrono.payment.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SubscriptionResponse {

    @SerializedName("bonus")
    public int bonus;

    @SerializedName("subscriptions")
    public List<Subscription> subscriptions;
}
