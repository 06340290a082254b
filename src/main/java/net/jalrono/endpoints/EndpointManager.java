package net.jalrono.endpoints;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.jalrono.App;
import net.jalrono.base.utils.Base64;
import net.jalrono.base.utils.EventBus;
import net.jalrono.base.utils.IO;
import net.jalrono.base.utils.Timer;
import net.jalrono.endpoints.models.Endpoint;
import net.jalrono.endpoints.models.PrivateEndpoint;
import net.jalrono.endpoints.providers.DomainFrontingProvider;
import net.jalrono.endpoints.providers.DropBoxProvider;
import net.jalrono.endpoints.providers.FirebaseProvider;
import net.jalrono.endpoints.providers.GoogleDriveProvider;
import net.jalrono.endpoints.providers.Provider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EndpointManager {
    @SuppressWarnings("unused")
    private static final String TAG = "EndpointManager";

    private static final Endpoint[] DEFAULT_ENDPOINTS = {
            Endpoint.fromBase64(
                    "aHR0cHM6Ly93d3cuaGlkZW1hbi5uZXQvYXBpL2NhbGw=",
                    0),
            Endpoint.fromBase64(
                    "aHR0cDovL3d3dy5oaWRlbWFuLm5ldC9hcGkvY2FsbA==",
                    0),
    };

    private final String endpointsStoragePath;
    private final SaveTimer saveTimer;
    private final List<Endpoint> endpoints;
    private final List<Provider> providers;
    private volatile boolean isFetching;
    private int currentProviderIndex;

    public static class EndpointUpdateEvent {
        public final PrivateEndpoint endpoint;

        private EndpointUpdateEvent(@NonNull PrivateEndpoint endpoint) {
            this.endpoint = endpoint;
        }
    }

    public EndpointManager(Context context) {
        endpointsStoragePath = context.getCacheDir() + "/api_uris";
        saveTimer = new SaveTimer();
        providers = new ArrayList<>();

        providers.add(new GoogleDriveProvider());
        providers.add(new DropBoxProvider());
        providers.add(new FirebaseProvider());
        providers.add(new DomainFrontingProvider());

        endpoints = load(endpointsStoragePath);
        if (endpoints.isEmpty()) {
            endpoints.addAll(Arrays.asList(DEFAULT_ENDPOINTS));
        }
    }

    private static List<Endpoint> load(String path) {

        List<Endpoint> list = new ArrayList<>();
        String base64 = IO.readFile(path);
        if (base64 != null) {
            String serialized = Base64.decode(base64);

            try {
                JSONArray array = new JSONArray(serialized);
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    JSONObject object = array.getJSONObject(i);
                    Endpoint endpoint = Endpoint.fromJSON(object);
                    list.add(endpoint);
                }
            } catch (JSONException e) {
                // a corrupt cache keeps whatever was parsed so far
            }

        }
        return list;
    }

    private static void save(String path, List<Endpoint> list) {
        String serialized = null;
        try {
            JSONArray array = new JSONArray();
            int length = list.size();
            for (int i = 0; i < length; i++) {
                JSONObject object = list.get(i).toJSON();
                array.put(object);
            }
            serialized = array.toString();
        } catch (JSONException e) {
            // nothing is written when serialization fails
        }

        if (serialized != null) {
            String base64 = Base64.encodeToString(serialized);
            IO.writeToFile(path, base64);
        }

    }

    public Endpoint getHighestRatedEndpoint() {
        synchronized (endpoints) {
            Endpoint highestRated = null;
            boolean hasFresh = false;
            int length = endpoints.size();
            for (int i = 0; i < length; i++) {
                Endpoint iterEndpoint = endpoints.get(i);
                if (iterEndpoint.isFresh()) {
                    hasFresh = true;
                }

                if (highestRated == null || highestRated.getRating() < iterEndpoint.getRating()) {
                    highestRated = iterEndpoint;
                }
            }

            if (!hasFresh) {
                fetch();
            }

            return highestRated;
        }

    }

    public void reduceRating(Endpoint endpoint) {
        endpoint.reduceRating();
        saveTimer.restart();
    }

    public void killEndpoint(Endpoint endpoint) {
        endpoint.killRating();
        saveTimer.restart();
    }

    private void fetch() {
        if (isFetching || currentProviderIndex >= providers.size()) return;
        isFetching = true;
        Provider provider = providers.get(currentProviderIndex);
        currentProviderIndex++;
        provider.load(new Provider.Callback() {

            @Override
            public void onLoad(List<Endpoint> list) {
                int length = list.size();
                for (int i = 0; i < length; i++) {
                    addEndpointIfNotExists(list.get(i));
                }

                isFetching = false;
            }

            @Override
            public void onFailed() {
                isFetching = false;
                fetch();
            }

        });
    }

    private void addEndpointIfNotExists(Endpoint endpoint) {
        synchronized (endpoints) {
            if (contains(endpoint.uri)) {
                return;
            }

            endpoints.add(endpoint);
            if (endpoints.size() > 60) {
                removeLowRatingEndpoint();
            }
        }

        saveTimer.restart();
    }

    private boolean contains(String uri) {
        int length = endpoints.size();
        for (int i = 0; i < length; i++) {
            Endpoint iter = endpoints.get(i);
            if (iter.uri.equals(uri)) {
                return true;
            }
        }

        return false;
    }

    private void removeLowRatingEndpoint() {
        int length = endpoints.size();
        int lowestRating = Integer.MAX_VALUE;
        int lowestIndex = -1;
        for (int i = 0; i < length; i++) {
            Endpoint endpoint = endpoints.get(i);
            int rating = endpoint.getRating();
            if (rating < lowestRating) {
                lowestRating = rating;
                lowestIndex = i;
            }
        }

        endpoints.remove(lowestIndex);
    }

    @NonNull
    public List<PrivateEndpoint> getPrivateEndpoints() {
        List<PrivateEndpoint> list = new ArrayList<>();
        synchronized (endpoints) {
            int length = endpoints.size();
            for (int i = 0; i < length; i++) {
                Endpoint endpoint = endpoints.get(i);
                if (endpoint instanceof PrivateEndpoint) {
                    list.add((PrivateEndpoint) endpoint);
                }
            }

            return list;
        }

    }

    public void addPrivateEndpoint(String uri) {
        synchronized (endpoints) {
            if (contains(uri)) {
                return;
            }

            endpoints.add(new PrivateEndpoint(uri, 6));
        }

        saveTimer.restart();
    }

    public void removePrivateEndpoint(@NonNull PrivateEndpoint endpoint) {
        synchronized (endpoints) {
            endpoints.remove(endpoint);
        }

        saveTimer.restart();
    }

    public void checkEndpoint(PrivateEndpoint endpoint, boolean force) {
        if (endpoint.status() == PrivateEndpoint.STATUS_LOADING || force) {
            endpoint.loading();
            App.getApi().checkEndpoint(endpoint, new EndpointResponseListener() {
                @Override
                public void onAvailable(PrivateEndpoint endpoint) {
                    endpoint.available();
                    EventBus.post(new EndpointUpdateEvent(endpoint));
                }

                @Override
                public void onUnavailable(PrivateEndpoint endpoint) {
                    endpoint.unavailable();
                    EventBus.post(new EndpointUpdateEvent(endpoint));
                }

            });
        }
    }

    private final class SaveTimer extends Timer {
        private SaveTimer() {
            super(5000);
        }

        @Override
        protected void onTimerTick() {
            save(endpointsStoragePath, endpoints);
            stop();
        }
    }

}
