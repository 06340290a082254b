/*
 * Callback for raw GET calls: gets the body string, or a bare failure.
 */
package net.jalrono.api;

public interface GetResponseListener extends ResponseListener {
    void onResponse(String data);
    void onFailure();
}
