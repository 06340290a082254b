/*
 * Holds one subscription plan as Gson reads it from JSON, with the localPrice key mapped to price;
 * withPrice makes a copy that carries a different price string.
 */
package net.jalrono.payment.models;

import com.google.gson.annotations.SerializedName;

public class Subscription {

    @SerializedName("type")
    public String type;

    @SerializedName("code")
    public String code;

    @SerializedName("name")
    public String name;

    @SerializedName("product")
    public String product;

    @SerializedName("bonus")
    public int bonus;

    @SerializedName("localPrice")
    public String price;

    /**
     * Copies every field except price into a new instance and sets the given price, so the
     * original object is left unchanged.
     */
    public static Subscription withPrice(Subscription subscription, String price) {
        Subscription newSubscription = new Subscription();
        newSubscription.type = subscription.type;
        newSubscription.code = subscription.code;
        newSubscription.name = subscription.name;
        newSubscription.product = subscription.product;
        newSubscription.bonus = subscription.bonus;
        newSubscription.price = price;

        return newSubscription;
    }
}
