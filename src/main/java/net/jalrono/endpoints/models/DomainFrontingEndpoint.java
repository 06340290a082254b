package net.jalrono.endpoints.models;

import net.jalrono.base.utils.Base64;

public class DomainFrontingEndpoint extends Endpoint {
    public final String host;

    public DomainFrontingEndpoint(String uri, int rating, String host) {
        super(uri, rating);
        this.host = host;
    }

    public static DomainFrontingEndpoint fromBase64(String uriBase64, int rating, String hostBase64) {
        return new DomainFrontingEndpoint(Base64.decode(uriBase64), rating, Base64.decode(hostBase64));
    }
}
