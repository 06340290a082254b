/*
 * Wraps the server commands listed below: most public methods build a Request for one Command, add
 * its parameters and hand it to send. send routes by state: with no network the request joins
 * postponedRequests, a private command without authorization joins waitTokenRequests and triggers
 * authorize, and anything else goes to the OkHttp transport with the JSON processor. A timer and
 * network-available events flush the postponed list, and AuthorizedEvent flushes the token list,
 * both events arriving through EventBus. Failed sends return through sendFailedListener, which
 * retries, postpones or gives up. Several methods turn listener callbacks into RxJava Single or
 * Completable results.
 */
package net.jalrono.api;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import net.jalrono.App;
import net.jalrono.R;
import net.jalrono.api.models.Command;
import net.jalrono.api.models.PostponedRequest;
import net.jalrono.api.models.Request;
import net.jalrono.api.process.JsonProcessor;
import net.jalrono.api.process.Processor;
import net.jalrono.api.transport.OkHttpTransport;
import net.jalrono.api.transport.Transport;
import net.jalrono.auth.AuthManager;
import net.jalrono.base.utils.Base64;
import net.jalrono.base.utils.EventBus;
import net.jalrono.base.utils.Hash;
import net.jalrono.base.utils.NetworkState;
import net.jalrono.base.utils.ThreadExtension;
import net.jalrono.base.utils.Timer;
import net.jalrono.endpoints.EndpointResponseListener;
import net.jalrono.endpoints.models.PrivateEndpoint;
import net.jalrono.payment.PaymentResponseListener;
import net.jalrono.payment.SubscriptionsResponseListener;
import net.jalrono.payment.models.SubscriptionResponse;
import net.jalrono.settings.EmptyResponseListener;
import net.jalrono.settings.ForwardingsResponseListener;
import net.jalrono.settings.models.ForwardingsResponse;
import net.jalrono.updates.UpdatesResponseListener;
import net.jalrono.updates.models.UpdatesDetails;

import org.greenrobot.eventbus.Subscribe;

public class Api  implements AuthManager.AuthApi {

    /**
     * Each command carries a numeric id, a path, an HTTP method, an accessibility and a type. send
     * holds PRIVATE commands until AuthManager reports authorization, while PUBLIC ones skip that
     * check. Paths may repeat under different ids, as with register here and forwardings further
     * down.
     */
    public static final Command TOKEN = new Command(11, "token", Command.Method.POST, Command.Accessibility.PUBLIC, Command.Type.EXTERNAL);
    public static final Command TOKEN_RENEW = new Command(12, "token-renew", Command.Method.POST, Command.Accessibility.PUBLIC, Command.Type.EXTERNAL);
    public static final Command REGISTER = new Command(13, "register", Command.Method.POST, Command.Accessibility.PUBLIC, Command.Type.EXTERNAL);
    public static final Command REGISTER_MANUALLY = new Command(132, "register", Command.Method.GET, Command.Accessibility.PUBLIC, Command.Type.EXTERNAL);
    public static final Command ALIAS = new Command(14, "alias", Command.Method.POST, Command.Accessibility.PRIVATE, Command.Type.EXTERNAL);
    public static final Command RECOVER = new Command(15, "recover", Command.Method.POST, Command.Accessibility.PUBLIC, Command.Type.EXTERNAL);

    public static final Command CONNECTIONS = new Command(21, "connections", Command.Method.GET, Command.Accessibility.PRIVATE, Command.Type.EXTERNAL);
    public static final Command OPENVPN_CERT = new Command(22, "openvpn-cert", Command.Method.GET, Command.Accessibility.PRIVATE, Command.Type.EXTERNAL);
    public static final Command IP = new Command(23, "ip", Command.Method.GET, Command.Accessibility.PRIVATE, Command.Type.EXTERNAL);
    /**
     * Every INTERNAL command here is PUBLIC, so none of them ever waits for authorization.
     */
    public static final Command DYNAMIC_IPS = new Command(24, "ips", Command.Method.GET, Command.Accessibility.PUBLIC, Command.Type.INTERNAL);
    /**
     * Its path holds a %s placeholder and it takes an extra true argument.
     */
    public static final Command SET_DYNAMIC_IP = new Command(25, "ip/%s", Command.Method.GET, Command.Accessibility.PUBLIC, Command.Type.INTERNAL, true);
    public static final Command LIMITS = new Command(26, "limits", Command.Method.GET, Command.Accessibility.PRIVATE, Command.Type.EXTERNAL);
    public static final Command GET_HOUR = new Command(27, "get-hour", Command.Method.POST, Command.Accessibility.PRIVATE, Command.Type.EXTERNAL);
    public static final Command PRESHARED_CONFIG = new Command(28, "preshared-config", Command.Method.GET, Command.Accessibility.PRIVATE, Command.Type.EXTERNAL);
    public static final Command CONNECTION_START = new Command(29, "connection-start", Command.Method.GET, Command.Accessibility.PRIVATE, Command.Type.EXTERNAL);
    public static final Command CONNECTION_ERROR = new Command(210, "connection-error", Command.Method.GET, Command.Accessibility.PRIVATE, Command.Type.EXTERNAL);
    public static final Command FORWARDED_PORTS = new Command(211, "forwardings", Command.Method.GET, Command.Accessibility.PUBLIC, Command.Type.INTERNAL);
    public static final Command DISABLE_DNS_FILTER = new Command(212, "disable-dns-filter", Command.Method.GET, Command.Accessibility.PUBLIC, Command.Type.INTERNAL);

    public static final Command SUPPORT_STATUS = new Command(31, "support-status", Command.Method.GET, Command.Accessibility.PRIVATE, Command.Type.EXTERNAL);
    public static final Command CHAT_READ = new Command(32, "chat-read", Command.Method.GET, Command.Accessibility.PRIVATE, Command.Type.EXTERNAL);
    public static final Command CHAT_WRITE = new Command(33, "chat-write", Command.Method.POST, Command.Accessibility.PRIVATE, Command.Type.EXTERNAL);
    public static final Command TICKET = new Command(34, "ticket", Command.Method.POST, Command.Accessibility.PRIVATE, Command.Type.EXTERNAL);
    public static final Command FAQ = new Command(35, "faq", Command.Method.GET, Command.Accessibility.PUBLIC, Command.Type.EXTERNAL);

    public static final Command SUBSCRIPTIONS = new Command(40, "subscriptions", Command.Method.GET, Command.Accessibility.PRIVATE, Command.Type.EXTERNAL);
    public static final Command PURCHASE = new Command(41, "android-purchase", Command.Method.POST, Command.Accessibility.PRIVATE, Command.Type.EXTERNAL);

    public static final Command FORWARDINGS = new Command(51, "forwardings", Command.Method.GET, Command.Accessibility.PRIVATE, Command.Type.EXTERNAL);
    public static final Command FORWARDINGS_ADD = new Command(52, "forwardings-add", Command.Method.POST, Command.Accessibility.PRIVATE, Command.Type.EXTERNAL);
    public static final Command FORWARDINGS_EDIT = new Command(53, "forwardings-edit", Command.Method.POST, Command.Accessibility.PRIVATE, Command.Type.EXTERNAL);
    public static final Command FORWARDINGS_REMOVE = new Command(54, "forwardings-remove", Command.Method.POST, Command.Accessibility.PRIVATE, Command.Type.EXTERNAL);

    public static final Command UPDATES = new Command(61, "updates", Command.Method.GET, Command.Accessibility.PUBLIC, Command.Type.EXTERNAL);

    public static final Command LOG = new Command(81, "log", Command.Method.POST, Command.Accessibility.PRIVATE, Command.Type.EXTERNAL);


    /**
     * Called by the transport when a send fails; request.attempts counts failures across every
     * route the request takes. Trace: failures 1 to 4 resend, failures 5, 10, 15 and 20 move the
     * request to the postponed list for the timer, and failure 25 stops retrying and passes the
     * request to processor.processFailure with code 0.
     */
    private final Transport.SendFailedListener sendFailedListener = new Transport.SendFailedListener() {
        @Override
        public void onSendFailed(boolean triedExternal, Request request, Transport transport, Processor processor, ResponseListener listener) {
            request.attempts++;
            if (request.attempts >= 25) {
                processor.processFailure(request, 0, listener);
            } else if (request.attempts % 5 == 0) {
                postponeRequest(request, transport, processor, listener);
            } else {
                // Pauses only when the request went out; one that was never sent is resent at
                // once.
                if (triedExternal) {
                    ThreadExtension.sleepSilently(1000);
                }
                send(request, transport, processor, listener);
            }
        }
    };
    private final Context context;
    private final Processor processor;
    private final Transport transport;
    /**
     * Holds requests deferred for lack of network or after every fifth failed attempt. It is
     * guarded by its own monitor and drained by sendPostponed.
     */
    private final List<PostponedRequest> postponedRequests;
    /**
     * Holds private requests parked until authorization completes; drained by
     * sendWaitingTokenRequests on AuthorizedEvent.
     */
    private final List<PostponedRequest> waitTokenRequests;
    /**
     * Retries postponed requests on each tick. It is started in the constructor or on a
     * network-available event, and stopped when the network is lost.
     */
    private final Timer resendPostponedTimer;

    /**
     * Sent as the agent parameter by subscriptions, purchase and updates; fixed at construction.
     */
    public final String userAgent;

    /**
     * Registers with EventBus last, so the subscriber methods below receive events only once every
     * field is set.
     */
    public Api(Context context) {
        this.context = context;
        String countryCode = "unknown";
        String languageName = "unknown";
        // Any failure reading the locale or the resource leaves the matching value as unknown. A
        // failure at the country step also skips the language step.
        try {
            countryCode = context.getResources().getConfiguration().locale.getCountry().toLowerCase();
            languageName = context.getString(R.string.locale_name);
        } catch (Exception ignored) {}
        // Comma-joined fields: for country US on SDK 28 this gives andr,us,18120,28 followed by
        // the locale_name string.
        userAgent = "andr,"
                + countryCode + ","
                + "18120" + ","
                + Build.VERSION.SDK_INT + ","
                + languageName;
        processor = new JsonProcessor();
        transport = new OkHttpTransport(sendFailedListener);
        postponedRequests = new LinkedList<>();
        waitTokenRequests = new LinkedList<>();
        // Each tick calls sendPostponed, so postponed requests are retried without any outside
        // trigger.
        resendPostponedTimer = new Timer(10000, new Timer.OnTimerTickListener() {
            @Override
            public void onTimerTick() {
                sendPostponed();
            }
        });
        // If the device is offline at construction, the timer stays stopped until the
        // network-available event starts it.
        if (NetworkState.isNetworkAvailable(context)) {
            resendPostponedTimer.start();
        }
        EventBus.register(this);
    }

    /**
     * Shortcut for commands with no parameters: wraps the bare Command in a fresh Request.
     */
    private void send(Command command, ResponseListener listener) {
        send(new Request(command), transport, processor, listener);
    }

    private void send(Request request, ResponseListener listener) {
        send(request, transport, processor, listener);
    }

    /**
     * Network availability is checked before authorization, so an offline private request goes to
     * the postponed list. It is parked for a token only once it is resent with network. Requests
     * replayed from the queues or from sendFailedListener keep the transport and processor they
     * started with.
     */
    private void send(Request request, Transport transport, Processor processor, ResponseListener listener) {
        if (NetworkState.isNetworkAvailable(context)) {
            // authorize is called for every private request that arrives unauthorized. The request
            // itself is replayed from waitTokenRequests after AuthorizedEvent.
            if (request.command.accessibility == Command.Accessibility.PRIVATE && !App.getAuthManager().isAuthorized()) {
                synchronized (waitTokenRequests) {
                    waitTokenRequests.add(new PostponedRequest(request, transport, processor, listener));
                }
                App.getAuthManager().authorize();
            } else {
                transport.send(request, processor, listener);
            }
        } else {
            postponeRequest(request, transport, processor, listener);
        }
    }

    /**
     * Only queues the request; nothing is sent until the timer ticks or the network comes back.
     */
    private void postponeRequest(Request request, Transport transport, Processor processor, ResponseListener listener) {
        synchronized (postponedRequests) {
            postponedRequests.add(new PostponedRequest(request, transport, processor, listener));
        }
    }

    /**
     * Copies and clears the list under the lock, then sends outside it. A request postponed again
     * during this pass therefore lands in the emptied list for the next tick, not in the list
     * being iterated.
     */
    private void sendPostponed() {
        List<PostponedRequest> requests;
        synchronized (postponedRequests) {
            requests = new ArrayList<>(postponedRequests);
            postponedRequests.clear();
        }
        for (PostponedRequest request: requests) {
            send(request.request, request.transport, request.processor, request.listener);
        }
    }

    /**
     * Each waiting request goes back through send, which rechecks network and authorization,
     * before the list is cleared.
     */
    private void sendWaitingTokenRequests() {
        synchronized (waitTokenRequests) {
            for (PostponedRequest request : waitTokenRequests) {
                send(request.request, request.transport, request.processor, request.listener);
            }
            waitTokenRequests.clear();
        }
    }

    /**
     * Replays the private requests held back for a token once AuthManager reports authorization.
     */
    @Subscribe
    public void onEvent(AuthManager.AuthorizedEvent event) {
        sendWaitingTokenRequests();
    }

    /**
     * On regaining network, the backlog is flushed at once rather than on the first tick. On loss,
     * the timer stops so postponed requests stay queued.
     */
    @Subscribe
    public void onEvent(NetworkState.NetworkStateChangedEvent event) {
        if (event.isAvailable) {
            sendPostponed();
            resendPostponedTimer.start();
        } else {
            resendPostponedTimer.stop();
        }
    }

    /**
     * Only OkHttpTransport exposes closeConnections; any other transport is left untouched.
     */
    public void closeConnections() {
        if (transport instanceof OkHttpTransport) {
            ((OkHttpTransport) transport).closeConnections();
        }
    }

    /**
     * Goes straight to the transport, skipping the network check and the queues that send applies.
     */
    public void get(String uri, final GetResponseListener listener) {
        transport.get(uri, listener);
    }

    /**
     * The listener must be an EndpointResponseListener, since both outcomes cast to it. Each call
     * puts a fresh UUID nonce into the path as endpoint uri, then alive, then the nonce. The
     * endpoint counts as available only when the body equals the expected hash.
     */
    public void checkEndpoint(final PrivateEndpoint endpoint, final ResponseListener listener) {
        final String nonce = UUID.randomUUID().toString();
        // Expected body is the MD5 of "JALRONO" joined with the nonce sent in the path.
        final String hash = Hash.md5("JALRONO" + nonce);
        get(Uri.parse(endpoint.uri).buildUpon().appendPath("alive").appendPath(nonce).toString(), new GetResponseListener() {
            @Override
            public void onResponse(String data) {
                if (hash.equals(data)) {
                    ((EndpointResponseListener) listener).onAvailable(endpoint);
                } else {
                    // A wrong body is treated like a failed request, so both cases report
                    // onUnavailable.
                    onFailure();
                }
            }

            @Override
            public void onFailure() {
                ((EndpointResponseListener) listener).onUnavailable(endpoint);
            }
        });
    }

    /**
     * The password is Base64-encoded before sending, and lastToken is added only when it is
     * neither null nor empty. TOKEN is PUBLIC, so login goes out before any authorization.
     */
    @Override
    public void login(String deviceId, String username, String password, @Nullable String lastToken, ResponseListener listener) {
        Request request = new Request(TOKEN);
        request.addParam("deviceId", deviceId);
        request.addParam("username", username);
        request.addParam("password", Base64.encodeToString(password));
        if (!TextUtils.isEmpty(lastToken)) {
            request.addParam("lastToken", lastToken);
        }
        send(request, transport, processor, listener);
    }

    @Override
    public void tokenRenew(String permanentToken, ResponseListener listener) {
        Request request = new Request(TOKEN_RENEW);
        request.addParam("permanentToken", permanentToken);
        send(request, listener);
    }

    @Override
    public void register(String deviceId, ResponseListener listener) {
        Request request = new Request(REGISTER);
        request.addParam("deviceId", deviceId);
        send(request, listener);
    }

    @Override
    public void registerManually(String deviceId, String username, String password, @Nullable String lastToken, ResponseListener listener) {
        Request request = new Request(REGISTER_MANUALLY);
        request.addParam("deviceId", deviceId);
        request.addParam("username", username);
        request.addParam("password", Base64.encodeToString(password));
        if (!TextUtils.isEmpty(lastToken)) {
            request.addParam("lastToken", lastToken);
        }
        send(request, listener);
    }

    /**
     * The alias is sent under the username key. ALIAS is PRIVATE, so this waits for authorization
     * when needed.
     */
    @Override
    public void alias(String alias, ResponseListener listener) {
        Request request = new Request(ALIAS);
        request.addParam("username", alias);
        send(request, listener);
    }

    public void connections(String protocol, ResponseListener listener) {
        Request request = new Request(CONNECTIONS);
        request.addParam("protocol", protocol);
        send(request, listener);
    }

    public void openvpnCert(ResponseListener listener) {
        send(OPENVPN_CERT, listener);
    }

    public void ip(ResponseListener listener) {
        send(IP, listener);
    }

    public void dynamicIps(ResponseListener listener) {
        send(DYNAMIC_IPS, listener);
    }

    /**
     * The ip goes in through setUrlParam rather than addParam, matching the %s in the command
     * path.
     */
    public void setDynamicIp(String ip, ResponseListener listener) {
        Request request = new Request(SET_DYNAMIC_IP);
        request.setUrlParam(ip);
        send(request, listener);
    }

    public void limits(ResponseListener listener) {
        send(LIMITS, listener);
    }

    public void getHour(ResponseListener listener) {
        send(GET_HOUR, listener);
    }

    public void preSharedConfig(String serverId, String protocol, ResponseListener listener) {
        Request request = new Request(PRESHARED_CONFIG);
        request.addParam("serverId", serverId);
        request.addParam("protocol", protocol);
        send(request, listener);
    }

    /**
     * The boolean is sent as the string true or false.
     */
    public void connectionStart(String serverId, boolean isAutoSelectedCountry, String autoServerId, ResponseListener listener) {
        Request request = new Request(CONNECTION_START);
        request.addParam("serverId", serverId);
        request.addParam("isAutoSelectedCountry", String.valueOf(isAutoSelectedCountry));
        request.addParam("autoServerId", autoServerId);
        send(request, listener);
    }

    /**
     * Sent with a null listener, so no result is reported back. The protocol goes under the key
     * proto, unlike in connections.
     */
    public void connectionError(String server, boolean isAutoSelectedCountry, String protocol, String type, String port) {
        Request request = new Request(CONNECTION_ERROR);
        request.addParam("serverId", server);
        request.addParam("isAutoSelectedCountry", String.valueOf(isAutoSelectedCountry));
        request.addParam("proto", protocol);
        request.addParam("type", type);
        request.addParam("port", port);
        send(request, null);
    }

    public void forwardedPorts(ResponseListener listener) {
        send(FORWARDED_PORTS, listener);
    }

    public void disableDnsFilter(ResponseListener listener) {
        send(DISABLE_DNS_FILTER, listener);
    }

    public void supportStatus(ResponseListener listener) {
        send(SUPPORT_STATUS, listener);
    }

    public void chatRead(ResponseListener listener) {
        send(CHAT_READ, listener);
    }

    /**
     * The message is Base64-encoded before sending.
     */
    public void chatWrite(String message, ResponseListener listener) {
        Request request = new Request(CHAT_WRITE);
        request.addParam("message", Base64.encodeToString(message));
        send(request, listener);
    }

    /**
     * Fingerprint and message are Base64-encoded; email is sent as given.
     */
    public void ticket(String fingerprint, String email, String message, ResponseListener listener) {
        Request request = new Request(TICKET);
        request.addParam("fingerprint", Base64.encodeToString(fingerprint));
        request.addParam("email", email);
        request.addParam("message", Base64.encodeToString(message));
        send(request, listener);
    }

    public void faq(ResponseListener listener) {
        send(FAQ, listener);
    }

    /**
     * The request is built now but sent only when the Single is subscribed. Each subscription
     * sends the same Request instance, so its attempts count carries over. The listener's error
     * code is wrapped in ApiException.
     */
    public Single<SubscriptionResponse> subscriptions() {
        final Request request = new Request(SUBSCRIPTIONS);
        request.addParam("agent", userAgent);
        return Single.create(new SingleOnSubscribe<SubscriptionResponse>() {
            @Override
            public void subscribe(final SingleEmitter<SubscriptionResponse> emitter) {
                send(request, new SubscriptionsResponseListener() {
                    @Override
                    public void onSubscriptions(SubscriptionResponse response) {
                        emitter.onSuccess(response);
                    }

                    @Override
                    public void onSubscriptionsFailure(int errorCode) {
                        emitter.onError(new ApiException(errorCode));
                    }
                });
            }
        });

    }

    /**
     * Completes on onPurchase and fails with an ApiException carrying the listener's error code.
     * As with subscriptions, nothing is sent until something subscribes.
     */
    public Completable purchase(String data, String signature) {
        final Request request = new Request(PURCHASE);
        request.addParam("data", data);
        request.addParam("signature", signature);
        request.addParam("agent", userAgent);
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(final CompletableEmitter emitter) {
                send(request, new PaymentResponseListener() {
                    @Override
                    public void onPurchase() {
                        emitter.onComplete();
                    }

                    @Override
                    public void onPurchaseFailure(int errorCode) {
                        emitter.onError(new ApiException(errorCode));
                    }
                });
            }
        });
    }

    /**
     * ForwardingsResponseListener reports no code, so a failure becomes ApiException with -1.
     */
    public Single<ForwardingsResponse> forwardings() {
        final Request request = new Request(FORWARDINGS);
        return Single.create(new SingleOnSubscribe<ForwardingsResponse>() {
            @Override
            public void subscribe(final SingleEmitter<ForwardingsResponse> emitter) {
                send(request, new ForwardingsResponseListener() {
                    @Override
                    public void onSuccess(ForwardingsResponse response) {
                        emitter.onSuccess(response);
                    }

                    @Override
                    public void onFailure() {
                        emitter.onError(new ApiException(-1));
                    }
                });
            }
        });
    }

    /**
     * Completes on success. EmptyResponseListener carries no code, so a failure becomes
     * ApiException with -1; forwardingsEdit and forwardingsRemove follow the same shape.
     */
    public Completable forwardingsAdd(String out) {
        final Request request = new Request(FORWARDINGS_ADD);
        request.addParam("out", out);
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(final CompletableEmitter emitter) {
                send(request, new EmptyResponseListener() {
                    @Override
                    public void onSuccess() {
                        emitter.onComplete();
                    }

                    @Override
                    public void onFailure() {
                        emitter.onError(new ApiException(-1));
                    }
                });
            }
        });
    }

    /**
     * Sends both the in and out values; completion and errors are handled as in forwardingsAdd.
     */
    public Completable forwardingsEdit(String in, String out) {
        final Request request = new Request(FORWARDINGS_EDIT);
        request.addParam("in", in);
        request.addParam("out", out);
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(final CompletableEmitter emitter) {
                send(request, new EmptyResponseListener() {
                    @Override
                    public void onSuccess() {
                        emitter.onComplete();
                    }

                    @Override
                    public void onFailure() {
                        emitter.onError(new ApiException(-1));
                    }
                });
            }
        });
    }

    /**
     * Removes by the in value; completion and errors are handled as in forwardingsAdd.
     */
    public Completable forwardingsRemove(String in) {
        final Request request = new Request(FORWARDINGS_REMOVE);
        request.addParam("in", in);
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(final CompletableEmitter emitter) {
                send(request, new EmptyResponseListener() {
                    @Override
                    public void onSuccess() {
                        emitter.onComplete();
                    }

                    @Override
                    public void onFailure() {
                        emitter.onError(new ApiException(-1));
                    }
                });
            }
        });
    }

    /**
     * UPDATES is PUBLIC, so this goes out without authorization. It sends the agent string and
     * maps a failure to ApiException with -1.
     */
    public Single<UpdatesDetails> updates() {
        final Request request = new Request(UPDATES);
        request.addParam("agent", userAgent);
        return Single.create(new SingleOnSubscribe<UpdatesDetails>() {
            @Override
            public void subscribe(final SingleEmitter<UpdatesDetails> emitter) {
                send(request, new UpdatesResponseListener() {
                    @Override
                    public void onSuccess(UpdatesDetails response) {
                        emitter.onSuccess(response);
                    }

                    @Override
                    public void onFailure() {
                        emitter.onError(new ApiException(-1));
                    }
                });
            }
        });
    }

    /**
     * Fire-and-forget like connectionError: null listener, with data Base64-encoded.
     */
    public void log(String type, String data) {
        Request request = new Request(LOG);
        request.addParam("type", type);
        request.addParam("data", Base64.encodeToString(data));
        send(request, null);
    }

}
