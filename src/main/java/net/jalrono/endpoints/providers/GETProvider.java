package net.jalrono.endpoints.providers;

import net.jalrono.App;
import net.jalrono.api.GetResponseListener;

abstract class GETProvider extends JsonProvider {

    abstract String getSourceUrl();

    @Override
    public void load(final Callback callback) {
        App.getApi().get(getSourceUrl(), new GetResponseListener() {
            @Override
            public void onResponse(String data) {
                parse(data, callback);
            }

            @Override
            public void onFailure() {
                callback.onFailed();
            }
        });
    }
}
