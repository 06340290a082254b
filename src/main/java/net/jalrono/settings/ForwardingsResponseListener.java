/*
 * Callback for a forwardings request: success delivers the parsed ForwardingsResponse, and failure
 * carries nothing.
 */
package net.jalrono.settings;

import net.jalrono.api.ResponseListener;
import net.jalrono.settings.models.ForwardingsResponse;

public interface ForwardingsResponseListener extends ResponseListener {

    void onSuccess(ForwardingsResponse response);
    void onFailure();
}
