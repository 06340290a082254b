/*
 * Callback pair for requests whose success carries no data.
 */
package net.jalrono.settings;

import net.jalrono.api.ResponseListener;

public interface EmptyResponseListener extends ResponseListener {

    void onSuccess();
    void onFailure();
}
