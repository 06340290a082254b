package net.jalrono.endpoints.models;

import android.text.TextUtils;

import net.jalrono.base.utils.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class Endpoint {

    public final String uri;
    private int rating;

    public int getRating() {
        return rating;
    }

    public void reduceRating() {
        rating--;
    }

    public void killRating() {
        rating = Integer.MIN_VALUE;
    }

    public boolean isFresh() {
        return rating >= 0;
    }

    public Endpoint(String uri, int rating) {
        this.uri = uri;
        this.rating = rating;
    }

    public static Endpoint fromBase64(String uriBase64, int rating) {
       return new Endpoint(Base64.decode(uriBase64), rating);
    }

    public static Endpoint fromJSON(JSONObject object) throws JSONException {
        String uri = object.getString("uri");
        int rating = object.getInt("rating");
        boolean isPrivate = object.optBoolean("isPrivate", false);
        if (isPrivate) {
            return new PrivateEndpoint(uri, rating);
        }

        String host = object.optString("host", null);
        if (!TextUtils.isEmpty(host)) {
            return new DomainFrontingEndpoint(uri, rating, host);
        }

        return new Endpoint(uri, rating);
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject object = new JSONObject()
                .put("uri", uri)
                .put("rating", rating)
                .put("isPrivate", this instanceof PrivateEndpoint);

        if (this instanceof DomainFrontingEndpoint) {
            object.put("host", ((DomainFrontingEndpoint) this).host);
        }
        return object;

    }

    @Override
    public String toString() {
        return "[" + getClass().getSimpleName() + ", " + uri + ", " + rating + "]";
    }
}
