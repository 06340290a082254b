package net.jalrono.endpoints.models;

public class PrivateEndpoint extends Endpoint {

    public static final int STATUS_LOADING = 0;
    public static final int STATUS_UNAVAILABLE = 1;
    public static final int STATUS_AVAILABLE = 2;

    private int status = STATUS_LOADING;

    public int status() {
        return status;
    }

    public void loading() {
        status = STATUS_LOADING;
    }

    public void unavailable() {
        status = STATUS_UNAVAILABLE;
    }

    public void available() {
        status = STATUS_AVAILABLE;
    }

    public PrivateEndpoint(String uri, int rating) {
        super(uri, rating);
    }

}
