package net.jalrono.endpoints.providers;

import java.util.List;

import net.jalrono.endpoints.models.Endpoint;

public interface Provider {

    interface Callback {
        void onLoad(List<Endpoint> list);
        void onFailed();
    }

    void load(Callback callback);

}
