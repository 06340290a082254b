package net.jalrono.endpoints.providers;

import net.jalrono.endpoints.models.DomainFrontingEndpoint;
import net.jalrono.endpoints.models.Endpoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Hands over the domain-fronting endpoints it holds, each built with
 * DomainFrontingEndpoint.fromBase64(uri, rating, host) in the form of EndpointManager's defaults.
 * None of them is known, so the table is empty and the provider reports a failure.
 */
public class DomainFrontingProvider implements Provider {

    private static final DomainFrontingEndpoint[] ENDPOINTS = {};

    @Override
    public void load(Callback callback) {
        if (ENDPOINTS.length == 0) {
            callback.onFailed();
            return;
        }
        List<Endpoint> list = new ArrayList<>();
        list.addAll(Arrays.asList(ENDPOINTS));
        callback.onLoad(list);
    }
}
