/*
 * Gson model of one forwarding from in to out; toString joins them with an arrow.
 */
package net.jalrono.settings.models;

import com.google.gson.annotations.SerializedName;

public class Forwarding {
    @SerializedName("in")
    public String in;
    @SerializedName("out")
    public String out;

    @Override
    public String toString() {
        return String.format("%s\u2192%s", in, out);
    }
}
