/*
 * Sends API commands over HTTP/1.1 through one OkHttp client and hands each raw response body to a
 * Processor. send builds the URL from the endpoint manager's top-rated endpoint for external
 * commands or a fixed host for internal ones. It then adds the user agent, a Host header for
 * domain-fronting endpoints, a token for private commands, and the parameters as query or form
 * fields. An invalid URL kills the endpoint; a network error, unreadable body or rejected response
 * lowers its rating; both then go to the SendFailedListener. get fetches a plain URL and reports
 * its body or failure.
 */
package net.jalrono.api.transport;

import android.net.Uri;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.jalrono.App;
import net.jalrono.api.GetResponseListener;
import net.jalrono.api.ResponseListener;
import net.jalrono.api.models.Command;
import net.jalrono.api.models.NameValuePair;
import net.jalrono.api.models.Request;
import net.jalrono.api.process.Processor;
import net.jalrono.endpoints.models.DomainFrontingEndpoint;
import net.jalrono.endpoints.models.Endpoint;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;

public class OkHttpTransport extends Transport {
    private static final String TAG = "OkHttpTransport";

    private final SendFailedListener sendFailedListener;

    /**
     * Shared by send, get and closeConnections, so they all use one connection pool.
     */
    private OkHttpClient client;

    public OkHttpTransport(SendFailedListener sendFailedListener) {
        this.sendFailedListener = sendFailedListener;

        client = new OkHttpClient.Builder()
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .build();
    }

    @Override
    public void send(final Request request, final Processor processor, final ResponseListener listener) {
        Endpoint endpoint = null;

        Command command = request.command;
        String uri = null;
        // Only EXTERNAL commands pick an endpoint; it is kept so a failure can rate it and domain
        // fronting can set Host.
        switch (command.type) {
            case EXTERNAL:
                endpoint = App.getEndpointManager().getHighestRatedEndpoint();
                uri = endpoint.uri.replace("/call", "") + "/v2";
                break;
            case INTERNAL:
                uri = "https://stat.vpn-provider.example";
                break;
        }

        Uri.Builder uriBuilder = Uri.parse(uri).buildUpon();

        // A parametrized name is a format string, so "user/%s" with url param "42" yields the
        // already-encoded path "user/42" whose slashes stay separators, whereas appendPath encodes
        // the whole name as one segment.
        if (command.isUrlParametrized) {
            uriBuilder.appendEncodedPath(String.format(Locale.US, command.name, request.getUrlParam()));
        } else {
            uriBuilder.appendPath(command.name);
        }

        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
        requestBuilder.addHeader("User-Agent", App.getApi().userAgent);

        if (endpoint != null && endpoint instanceof DomainFrontingEndpoint) {
            requestBuilder.addHeader("Host", ((DomainFrontingEndpoint) endpoint).host);
        }

        // A private command with no valid token throws here, before any network call, instead of
        // going through the listeners.
        if (command.accessibility == Command.Accessibility.PRIVATE) {
            if (App.getAuthManager().isAuthorized()) {
                uriBuilder.appendQueryParameter("token", App.getAuthManager().getToken());
            } else {
                throw new RuntimeException("Trying to send private request but token is null or expired");
            }
        }

        uriBuilder.appendQueryParameter("agent", App.getApi().userAgent);

        final List<NameValuePair> params = request.getParams();
        switch (command.method) {
            case GET:
                for (NameValuePair nvp : request.getParams()) {
                    uriBuilder.appendQueryParameter(nvp.name, nvp.value);
                }
                break;
            // POST parameters are form-encoded by add(). Methods other than GET and POST send no
            // parameters and default to GET.
            case POST:
                FormBody.Builder formBuilder = new FormBody.Builder();
                for (NameValuePair nvp : params) {
                    formBuilder.add(nvp.name, nvp.value);
                }
                requestBuilder.post(formBuilder.build());
                break;
            default:
                break;
        }
        // Building the URL or handing it to OkHttp can throw, for instance on a scheme OkHttp
        // rejects; this case removes the endpoint outright and reports with false, unlike the
        // callback failures.
        try {
            String url = uriBuilder.build().toString();
            requestBuilder.url(url);
        } catch (Exception ignore) {
            if (endpoint != null) App.getEndpointManager().killEndpoint(endpoint);
            sendFailedListener.onSendFailed(false, request, this, processor, listener);
            return;
        }

        // The anonymous callback needs an effectively final copy because endpoint is reassigned
        // above.
        final Endpoint capturedEndpoint = endpoint;
        client.newCall(requestBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                sendFailed(capturedEndpoint, request, processor, listener);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String raw;
                try {
                    // The whole body is read into memory; a failed read counts the same as a
                    // network failure.
                    raw = response.body().string();
                } catch (Exception e) {
                    sendFailed(capturedEndpoint, request, processor, listener);
                    return;
                }

                // A false result means the processor rejected the status or body, which is treated
                // like a network failure.
                if (!processor.process(request, response.code(), raw, listener)) {
                    sendFailed(capturedEndpoint, request, processor, listener);
                }
            }
        });
    }

    /**
     * Shared by every asynchronous failure path: internal requests have no endpoint to down-rate,
     * but all cases report with true.
     */
    private void sendFailed(Endpoint endpoint, Request request, Processor processor, ResponseListener listener) {
        if (endpoint != null) App.getEndpointManager().reduceRating(endpoint);
        sendFailedListener.onSendFailed(true, request, this, processor, listener);
    }

    /**
     * Unlike send, this adds no user agent and rates no endpoint; an invalid URL fails on the
     * calling thread, everything else on OkHttp's callback thread.
     */
    @Override
    public void get(String url, @NonNull final GetResponseListener listener) {
        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
        try {
            requestBuilder.url(url);
        } catch (Exception ignore) {
            listener.onFailure();
            return;
        }

        okhttp3.Request request = requestBuilder.build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                listener.onFailure();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String raw;
                try {
                    raw = response.body().string();
                } catch (IOException e) {
                    // The connection broke while the body was read.
                    listener.onFailure();
                    return;
                }
                listener.onResponse(raw);
            }
        });
    }

    /**
     * Evicting runs on a fresh thread, so the caller returns at once; pooled connections are
     * closed and later calls open new ones.
     */
    public void closeConnections() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                client.connectionPool().evictAll();
            }
        }).start();
    }
}
