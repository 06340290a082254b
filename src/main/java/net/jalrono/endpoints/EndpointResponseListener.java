package net.jalrono.endpoints;

import net.jalrono.api.ResponseListener;
import net.jalrono.endpoints.models.PrivateEndpoint;

public interface EndpointResponseListener extends ResponseListener {
    void onAvailable(PrivateEndpoint endpoint);
    void onUnavailable(PrivateEndpoint endpoint);
}
