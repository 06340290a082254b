/*
 * Gson wrapper holding the forwardings list, which stays null if the key is absent.
 */
package net.jalrono.settings.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ForwardingsResponse {
    @SerializedName("forwardings")
    public List<Forwarding> forwardings;
}
