package net.jalrono.endpoints.providers;

import java.util.ArrayList;
import java.util.List;

import net.jalrono.endpoints.models.Endpoint;

import org.json.JSONArray;

abstract class JsonProvider implements Provider {

    protected void parse(String json, Callback callback) {
        try {
            JSONArray array = new JSONArray(json);
            int length = array.length();
            List<Endpoint> list = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                String val = array.getString(i);
                Endpoint endpoint = new Endpoint(val, 0);
                list.add(endpoint);
            }

            callback.onLoad(list);
        } catch (Exception e) {
            callback.onFailed();
        }
    }
}
