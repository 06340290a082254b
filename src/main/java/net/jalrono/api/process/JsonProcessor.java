/*
 * Turns a server reply to a Request into a call on the matching listener. The public process first
 * sorts by status code: a 200 body is parsed and its "response" object is routed by command id to
 * a per-command parser, which reads the fields and calls the listener's success method. A few
 * codes on auth commands go to the auth manager instead. Other codes of 500 or more go to
 * processFailure, which routes by the same ids to failure callbacks. The listener passed in must
 * be of the type that the command's branch casts it to.
 */
package net.jalrono.api.process;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.jalrono.App;
import net.jalrono.api.Api;
import net.jalrono.api.ResponseListener;
import net.jalrono.api.models.Request;
import net.jalrono.auth.AuthResponseListener;
import net.jalrono.base.utils.Base64;
import net.jalrono.connection.ConnectionResponseListener;
import net.jalrono.connection.models.Country;
import net.jalrono.connection.models.ForwardedPort;
import net.jalrono.connection.models.PreSharedConfig;
import net.jalrono.connection.models.Server;
import net.jalrono.help.HelpResponseListener;
import net.jalrono.help.models.ChatMessage;
import net.jalrono.help.models.FaqItem;
import net.jalrono.payment.PaymentResponseListener;
import net.jalrono.payment.SubscriptionsResponseListener;
import net.jalrono.payment.models.SubscriptionResponse;
import net.jalrono.settings.EmptyResponseListener;
import net.jalrono.settings.ForwardingsResponseListener;
import net.jalrono.settings.models.ForwardingsResponse;
import net.jalrono.updates.UpdatesResponseListener;
import net.jalrono.updates.models.UpdatesDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static net.jalrono.api.Api.ALIAS;
import static net.jalrono.api.Api.CHAT_READ;
import static net.jalrono.api.Api.CHAT_WRITE;
import static net.jalrono.api.Api.CONNECTIONS;
import static net.jalrono.api.Api.CONNECTION_ERROR;
import static net.jalrono.api.Api.CONNECTION_START;
import static net.jalrono.api.Api.DISABLE_DNS_FILTER;
import static net.jalrono.api.Api.DYNAMIC_IPS;
import static net.jalrono.api.Api.FAQ;
import static net.jalrono.api.Api.FORWARDED_PORTS;
import static net.jalrono.api.Api.FORWARDINGS;
import static net.jalrono.api.Api.FORWARDINGS_ADD;
import static net.jalrono.api.Api.FORWARDINGS_EDIT;
import static net.jalrono.api.Api.FORWARDINGS_REMOVE;
import static net.jalrono.api.Api.GET_HOUR;
import static net.jalrono.api.Api.IP;
import static net.jalrono.api.Api.LIMITS;
import static net.jalrono.api.Api.LOG;
import static net.jalrono.api.Api.OPENVPN_CERT;
import static net.jalrono.api.Api.PRESHARED_CONFIG;
import static net.jalrono.api.Api.PURCHASE;
import static net.jalrono.api.Api.RECOVER;
import static net.jalrono.api.Api.REGISTER;
import static net.jalrono.api.Api.REGISTER_MANUALLY;
import static net.jalrono.api.Api.SET_DYNAMIC_IP;
import static net.jalrono.api.Api.SUBSCRIPTIONS;
import static net.jalrono.api.Api.SUPPORT_STATUS;
import static net.jalrono.api.Api.TICKET;
import static net.jalrono.api.Api.TOKEN;
import static net.jalrono.api.Api.TOKEN_RENEW;
import static net.jalrono.api.Api.UPDATES;

public class JsonProcessor implements Processor {

    private static final String TAG = "JsonProcessor";
    /**
     * One Gson instance per processor, shared by every call, maps whole response objects onto the
     * subscription, forwarding and updates model classes.
     */
    private final Gson GSON = new GsonBuilder().create();

    @Override
    public boolean process(Request request, int code, String response, ResponseListener listener) {
        // Returns true once the reply has been acted on here and false otherwise. For example, 503
        // calls processFailure and returns true, and 404 returns false. 529 and 542 also return
        // false although they are 500 or more, because their cases come first.
        switch (code){
            case 200: {
                try {
                    // The body must be an object holding a "response" object. A parse error, a
                    // missing key, a Gson mapping error or a listener of the wrong type for the
                    // command (ClassCastException) all land in the catch below and give false with
                    // no callback.
                    JSONObject json = new JSONObject(response).getJSONObject("response");
                    process(request, json, listener);
                    return true;
                }
                catch (Exception e) {
                    return false;
                }
            }
            case 534: {
                // Hammer ban
                if (request.command.id == Api.TOKEN.id) {
                    processFailure(request, code, listener);
                }
                else {
                    App.getAuthManager().banHammer();
                }
                return true;
            }
            case 528:
                // A 528 on TOKEN_RENEW is reported as a renewal failure. For any other command the
                // attempt counter is reset to 0 and the token invalidated; control then falls
                // through into the 529/542 case, so false is returned.
                if (request.command.id == Api.TOKEN_RENEW.id) {
                    processFailure(request, code, listener);
                    return true;
                }
                else {
                    request.attempts = 0;
                    App.getAuthManager().invalidateToken();
                }
            case 529:
            case 542: {
                return false;
            }
            default: {
                // Reached only for codes other than 200, 528, 529, 534 and 542. A code of 500 or
                // above becomes a failure for the listener, and anything below falls out of the
                // switch to false.
                if (code >= 500) {
                    processFailure(request, code, listener);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Dispatches on command id, and the first matching branch wins. Unlisted ids, CONNECTION_ERROR,
     * DISABLE_DNS_FILTER and LOG do nothing, yet process still returns true for them.
     */
    private void process(Request request, JSONObject json, ResponseListener listener) throws JSONException {
        // Every branch compares ids, so any Command carrying a listed id is routed the same way,
        // whatever instance it is.
        final int id = request.command.id;

        if (id == TOKEN.id) {
            login(request, json, (AuthResponseListener) listener);
        }
        else if (id == TOKEN_RENEW.id) {
            tokenRenew(json, (AuthResponseListener) listener);
        }
        else if (id == REGISTER.id) {
            register(request, json, (AuthResponseListener) listener);
        }
        else if (id == REGISTER_MANUALLY.id) {
            // REGISTER_MANUALLY shares the register parser, which tells the two apart again by id
            // to choose the callback.
            register(request, json, (AuthResponseListener) listener);
        }
        else if (id == ALIAS.id) {
            alias(json, (AuthResponseListener) listener);
        }
        else if (id == RECOVER.id) {
            // The recover handler ignores the body and answers with a value taken from the
            // request.
            recover(request, (AuthResponseListener) listener);
        }
        else if (id == CONNECTIONS.id) {
            connections(json, (ConnectionResponseListener) listener);
        }
        else if (id == OPENVPN_CERT.id) {
            openvpnCert(json, (ConnectionResponseListener) listener);
        }
        else if (id == IP.id) {
            ip(json, (ConnectionResponseListener) listener);
        }
        else if (id == DYNAMIC_IPS.id) {
            dynamicIps(json, (ConnectionResponseListener) listener);
        }
        else if (id == SET_DYNAMIC_IP.id) {
            setDynamicIp(request, (ConnectionResponseListener) listener);
        }
        else if (id == LIMITS.id) {
            limits(json, (ConnectionResponseListener) listener);
        }
        else if (id == Api.GET_HOUR.id) {
            // A successful GET_HOUR carries nothing to read; the callback only reports success.
            getHour((ConnectionResponseListener) listener);
        }
        else if (id == PRESHARED_CONFIG.id) {
            preSharedConfig(json, (ConnectionResponseListener) listener);
        }
        else if (id == CONNECTION_START.id) {
            connectionStart(json, (ConnectionResponseListener) listener);
        }
        else if (id == CONNECTION_ERROR.id) {
            // nothing to do at this time
        }
        else if (id == FORWARDED_PORTS.id) {
            forwardedPorts(json, (ConnectionResponseListener) listener);
        }
        else if (id == DISABLE_DNS_FILTER.id) {
            // nothing to do at this time
        }
        else if (id == SUPPORT_STATUS.id) {
            supportStatus(json, (HelpResponseListener) listener);
        }
        else if (id == CHAT_READ.id) {
            chatRead(json, (HelpResponseListener) listener);
        }
        else if (id == CHAT_WRITE.id) {
            chatWrite((HelpResponseListener) listener);
        }
        else if (id == TICKET.id) {
            ticket((HelpResponseListener) listener);
        }
        else if (id == FAQ.id) {
            faq(json, (HelpResponseListener) listener);
        }
        else if (id == SUBSCRIPTIONS.id) {
            subscriptions(json, (SubscriptionsResponseListener) listener);
        }
        else if (id == PURCHASE.id) {
            purchase((PaymentResponseListener) listener);
        }
        else if (id == FORWARDINGS.id) {
            forwardings(json, (ForwardingsResponseListener) listener);
        }
        else if (id == FORWARDINGS_ADD.id) {
            forwardingsAdd((EmptyResponseListener) listener);
        }
        else if (id == FORWARDINGS_EDIT.id) {
            forwardingsEdit((EmptyResponseListener) listener);
        }
        else if (id == FORWARDINGS_REMOVE.id) {
            forwardingsRemove((EmptyResponseListener) listener);
        }
        else if (id == UPDATES.id) {
            updates(json, (UpdatesResponseListener) listener);
        }
        else if (id == LOG.id) {
            // Sent; there is nothing to deliver.
        }
    }

    @Override
    public void processFailure(Request request, int code, ResponseListener listener) {
        // Routes a failure by the same command ids to the matching failure callback, passing the
        // status code where that callback takes one. Unlisted ids, CONNECTION_ERROR and
        // DISABLE_DNS_FILTER produce no callback.
        final int id = request.command.id;
        if (id == TOKEN.id) {
            loginFailed(code, (AuthResponseListener) listener);
        }
        else if (id == TOKEN_RENEW.id) {
            tokenRenewFailed(code, (AuthResponseListener) listener);
        }
        else if (id == REGISTER.id) {
            // The REGISTER failure callback takes no code, unlike REGISTER_MANUALLY below.
            registerFailed((AuthResponseListener) listener);
        }
        else if (id == REGISTER_MANUALLY.id) {
            registerManuallyFailed(code, (AuthResponseListener) listener);
        }
        else if (id == ALIAS.id) {
            aliasFailed(code, (AuthResponseListener) listener);
        }
        else if (id == RECOVER.id) {
            // The failure callback gets the "username" param from the request along with the code.
            recoverFailed(request, code, (AuthResponseListener) listener);
        }
        else if (id == CONNECTIONS.id) {
            // Among connection commands, only CONNECTIONS, OPENVPN_CERT and GET_HOUR pass the code
            // on; the rest only signal that they failed.
            connectionsFailure(code, (ConnectionResponseListener) listener);
        }
        else if (id == OPENVPN_CERT.id) {
            openvpnCertFailure(code, (ConnectionResponseListener) listener);
        }
        else if (id == IP.id) {
            ipFailure((ConnectionResponseListener) listener);
        }
        else if (id == DYNAMIC_IPS.id) {
            dynamicIpsFailure((ConnectionResponseListener) listener);
        }
        else if (id == SET_DYNAMIC_IP.id) {
            setDynamicIpFailure((ConnectionResponseListener) listener);
        }
        else if (id == LIMITS.id) {
            limitsFailure((ConnectionResponseListener) listener);
        }
        else if (id == GET_HOUR.id) {
            getHourFailure(code, (ConnectionResponseListener) listener);
        }
        else if (id == Api.PRESHARED_CONFIG.id) {
            preSharedConfigFailure((ConnectionResponseListener) listener);
        }
        else if (id == Api.CONNECTION_START.id) {
            connectionStartFailure((ConnectionResponseListener) listener);
        }
        else if (id == CONNECTION_ERROR.id) {
            // nothing to do at this time
        }
        else if (id == FORWARDED_PORTS.id) {
            forwardedPortsFailure((ConnectionResponseListener) listener);
        }
        else if (id == DISABLE_DNS_FILTER.id) {
            // nothing to do at this time
        }
        else if (id == SUPPORT_STATUS.id) {
            // Of the help commands only TICKET passes the code; CHAT_WRITE instead passes back the
            // decoded message it tried to send.
            supportStatusFailure((HelpResponseListener) listener);
        }
        else if (id == CHAT_READ.id) {
            chatReadFailure((HelpResponseListener) listener);
        }
        else if (id == CHAT_WRITE.id) {
            chatWriteFailure(request, (HelpResponseListener) listener);
        }
        else if (id == TICKET.id) {
            ticketFailure(code, (HelpResponseListener) listener);
        }
        else if (id == FAQ.id) {
            faqFailure((HelpResponseListener) listener);
        }
        else if (id == SUBSCRIPTIONS.id) {
            // Both payment failures forward the code, while the forwarding and updates failures
            // below take none.
            subscriptionsFailure(code, (SubscriptionsResponseListener) listener);
        }
        else if (id == PURCHASE.id) {
            purchaseFailure(code, (PaymentResponseListener) listener);
        }
        else if (id == FORWARDINGS.id) {
            forwardingsFailure((ForwardingsResponseListener) listener);
        }
        else if (id == FORWARDINGS_ADD.id) {
            forwardingsAddFailure((EmptyResponseListener) listener);
        }
        else if (id == FORWARDINGS_EDIT.id) {
            forwardingsEditFailure((EmptyResponseListener) listener);
        }
        else if (id == FORWARDINGS_REMOVE.id) {
            forwardingsRemoveFailure((EmptyResponseListener) listener);
        }
        else if (id == UPDATES.id) {
            updatesFailure((UpdatesResponseListener) listener);
        }
        else if (id == LOG.id) {
            // A failure on LOG throws with the command's "id, name" text. The calls to
            // processFailure from process sit outside its try, so this exception reaches whoever
            // called process.
            throw new RuntimeException("Unknown command failed: " + request.command);
        }
    }

    /*
     * Commands
     */

    // auth commands
    private void login(Request request, JSONObject json, AuthResponseListener listener)
            throws JSONException {
        // Token data comes from the response, but the username is the "username" param of the
        // request, so it is null if the request carried none.
        listener.onLogin(
                json.getString("token"),
                json.getInt("expire"),
                json.getString("permanentToken"),
                json.getBoolean("isAutoGenerated"),
                request.getParam("username")
        );
    }

    private void loginFailed(int code, AuthResponseListener listener) {
        // The code is passed through unchanged; for example, a 534 on TOKEN arrives here as 534.
        listener.onLoginFailed(code);
    }

    private void tokenRenew(JSONObject json, AuthResponseListener listener) throws JSONException {
        // Only "token" and "expire" are read on renewal. A 528 on TOKEN_RENEW reaches the failure
        // method below with code 528.
        final String token = json.getString("token");
        final int expire = json.getInt("expire");
        listener.onTokenRenew(token, expire);
    }

    private void tokenRenewFailed(int code, AuthResponseListener listener) {
        listener.onTokenRenewFailed(code);
    }

    private void register(Request request, JSONObject json, AuthResponseListener listener)
            throws JSONException {
        // Unlike login, the username is read from the response. All five fields must be present,
        // or a JSONException ends processing with no callback.
        final String token = json.getString("token");
        final int expire = json.getInt("expire");
        String permanentToken = json.getString("permanentToken");
        String username = json.getString("username");
        boolean isAutoGenerated = json.getBoolean("isAutoGenerated");

        // The id is checked again because process sends both REGISTER and REGISTER_MANUALLY here;
        // any other id would read the fields and call nothing.
        if (request.command.id == REGISTER.id) {
            listener.onRegister(token, expire, permanentToken, isAutoGenerated, username);
        }
        else if (request.command.id == REGISTER_MANUALLY.id) {
            listener.onRegisterManually(token, expire, permanentToken, isAutoGenerated, username);
        }
    }

    private void registerFailed(AuthResponseListener listener) {
        listener.onRegisterFailed();
    }

    private void registerManuallyFailed(int code, AuthResponseListener listener) {
        listener.onRegisterManuallyFailed(code);
    }

    private void recover(Request request, AuthResponseListener listener) throws JSONException {
        // The reply body is not read. Success echoes the "username" param that was sent, or null
        // if there was none.
        listener.onRecover(request.getParam("username"));
    }

    private void recoverFailed(Request request, int code, AuthResponseListener listener) {
        listener.onRecoverFailed(request.getParam("username"), code);
    }

    private void alias(JSONObject json, AuthResponseListener listener) throws JSONException {
        // The resulting name is read from the response's "username" field.
        listener.onAlias(json.getString("username"));
    }

    private void aliasFailed(int code, AuthResponseListener listener) {
        listener.onAliasFailed(code);
    }

    // connection commands
    private void connections(JSONObject json, ConnectionResponseListener listener)
            throws JSONException {
        // Builds the available countries from "countriesAvailable", each with its nested
        // "servers", and then the unavailable ones. Any missing required key aborts the whole
        // parse, so the listener never sees a partial list.
        final String connectionUsername = json.getString("connectionUsername");
        final String connectionPassword = json.getString("connectionPassword");

        ArrayList<Country> countries = new ArrayList<Country>();
        JSONArray ca = json.getJSONArray("countriesAvailable");

        for (int i = 0; i < ca.length(); i++) {
            JSONObject country = ca.getJSONObject(i);
            String code = country.getString("code");
            boolean p2p = country.getBoolean("p2p");
            int priority = country.getInt("priority");

            List<Server> servers = new ArrayList<Server>();
            JSONArray sa = country.getJSONArray("servers");
            for (int j = 0; j < sa.length(); j++) {
                JSONObject server = sa.getJSONObject(j);
                String id = server.getString("id");
                String name = server.getString("name");
                String ip = server.getString("ip");
                // "ip2" and "dpi" are optional: org.json's optString gives "" and optBoolean gives
                // false when the key is absent. Every other server field is required.
                String ip2 = server.optString("ip2");
                String port = server.getString("port");
                int prio = server.getInt("priority");
                final boolean dpi = server.optBoolean("dpi");

                servers.add(new Server(id, name, ip, ip2, port, prio, dpi));
            }

            // Servers keep the array's order, and the country's own priority is stored as sent
            // rather than derived from its servers.
            countries.add(new Country(code, p2p, priority, servers));
        }

        final JSONArray cu = json.getJSONArray("countriesUnavailable");
        // These entries are plain code strings rather than objects, so each becomes a Country
        // built from its code alone. The list is sized up front to the array length.
        ArrayList<Country> countriesUnavailable = new ArrayList<Country>(cu.length());
        for (int i = 0; i < cu.length(); i++) {
            final String code = cu.getString(i);
            countriesUnavailable.add(new Country(code));
        }

        listener.onConnections(connectionUsername, connectionPassword, countries,
                countriesUnavailable);
    }

    private void connectionsFailure(int code, ConnectionResponseListener listener) {
        listener.onConnectionsFailure(code);
    }

    private void openvpnCert(JSONObject json, ConnectionResponseListener listener)
            throws JSONException {
        // The "cert" string is Base64-decoded, and the listener receives the raw bytes.
        listener.onOpenvpnCert(Base64.decode(json.getString("cert"), 0));
    }

    private void openvpnCertFailure(int code, ConnectionResponseListener listener) {
        listener.onOpenvpnCertFailure(code);
    }

    private void ip(JSONObject json, ConnectionResponseListener listener) throws JSONException {
        final String countryCode = json.getString("countryCode");
        final String city = json.getString("city");
        final boolean isVpn = json.getBoolean("isVpn");
        final String ip = json.getString("ip");
        listener.onIp(countryCode, city, isVpn, ip);
    }

    private void ipFailure(ConnectionResponseListener listener) {
        listener.onIpFailure();
    }

    private void dynamicIps(JSONObject json, ConnectionResponseListener listener)
            throws JSONException {
        // Array order is kept, and an empty "ips" array gives an empty list, not null.
        final String currentIp = json.getString("currentIp");
        final ArrayList<String> ips = new ArrayList<String>();
        final JSONArray ipsArray = json.getJSONArray("ips");
        for (int i = 0; i<ipsArray.length(); i++) {
            ips.add(ipsArray.getString(i));
        }
        listener.onDynamicIps(currentIp, ips);
    }

    private void dynamicIpsFailure(ConnectionResponseListener listener) {
        listener.onDynamicIpsFailure();
    }

    private void setDynamicIp(Request request, ConnectionResponseListener listener) {
        // The body is ignored. The callback gets the URL parameter the request was sent with, or
        // null if none was set.
        listener.onSetDynamicIp(request.getUrlParam());
    }

    private void setDynamicIpFailure(ConnectionResponseListener listener) {
        listener.onSetDynamicIpFailure();
    }

    private void limits(JSONObject json, ConnectionResponseListener listener) throws JSONException {
        // All three fields are required, and "secondsAvailable" and "hours" must be readable as
        // ints.
        final String plan = json.getString("plan");
        final int secondsAvailable = json.getInt("secondsAvailable");
        final int hours = json.getInt("hours");
        listener.onLimits(plan, secondsAvailable, hours);
    }

    private void limitsFailure(ConnectionResponseListener listener) {
        listener.onLimitsFailure();
    }

    private void getHour(ConnectionResponseListener listener) {
        listener.onGetHour();
    }

    private void getHourFailure(int code, ConnectionResponseListener listener) {
        listener.onGetHourFailure(code);
    }

    private void preSharedConfig(JSONObject json, ConnectionResponseListener listener)
            throws JSONException {
        // All four fields are read as strings, port included, and bundled into one
        // PreSharedConfig.
        final String key = json.getString("key");
        final String ifconfig = json.getString("ifconfig");
        final String remote = json.getString("remote");
        final String port = json.getString("port");
        listener.onPresharedConfig(new PreSharedConfig(key, ifconfig, remote, port));
    }

    private void preSharedConfigFailure(ConnectionResponseListener listener) {
        listener.onPresharedConfigFailure();
    }

    private void connectionStart(JSONObject json, ConnectionResponseListener listener)
            throws JSONException {
        // The only thing used from a successful start is the boolean "ads".
        listener.onConnectionStart(json.getBoolean("ads"));
    }

    private void connectionStartFailure(ConnectionResponseListener listener) {
        listener.onConnectionStartFailure();
    }

    private void forwardedPorts(JSONObject json, ConnectionResponseListener listener)
            throws JSONException {
        // Each entry needs "ip", "inPort" and "outPort", and the ports stay strings as sent. Order
        // follows the array.
        final ArrayList<ForwardedPort> ports = new ArrayList<ForwardedPort>();
        final JSONArray forwardings = json.getJSONArray("forwardings");
        for (int i = 0; i < forwardings.length(); i++) {
            final JSONObject forwarding = forwardings.getJSONObject(i);
            final String ip = forwarding.getString("ip");
            final String inPort = forwarding.getString("inPort");
            final String outPort = forwarding.getString("outPort");
            ports.add(new ForwardedPort(ip, inPort, outPort));
        }
        listener.onForwardedPorts(ports);
    }

    private void forwardedPortsFailure(ConnectionResponseListener listener) {
        listener.onForwardedPortsFailure();
    }

    // support commands
    private void supportStatus(JSONObject json, HelpResponseListener listener) throws JSONException {
        listener.onSupportStatus(json.getBoolean("isOnline"));
    }

    private void supportStatusFailure(HelpResponseListener listener) {
        listener.onSupportStatusFailed();
    }

    private void chatRead(JSONObject json, HelpResponseListener listener) throws JSONException {
        // Message texts arrive Base64-encoded and are decoded before each is wrapped as a support
        // message with its nick. The LinkedList keeps the server's order.
        final JSONArray mess = json.getJSONArray("messages");
        List<ChatMessage> messages = new LinkedList<ChatMessage>();
        for (int i=0; i<mess.length(); i++) {
            final JSONObject m = mess.getJSONObject(i);
            final String nick = m.getString("nick");
            final String text = m.getString("text");
            messages.add(ChatMessage.supportMessage(nick, Base64.decode(text)));
        }

        final List<String> commands = new LinkedList<String>();
        // "commands" is required just like "messages", even when it is empty; its strings are
        // copied in order.
        final JSONArray comm = json.getJSONArray("commands");
        for (int i = 0; i < comm.length(); i++) {
            final String c = comm.getString(i);
            commands.add(c);
        }
        listener.onChatRead(messages, commands);
    }

    private void chatReadFailure(HelpResponseListener listener) {
        listener.onChatReadFailed();
    }

    private void chatWrite(HelpResponseListener listener) throws JSONException {
        // This handler and those for TICKET, PURCHASE and the forwarding add, edit and remove
        // commands read nothing; success alone is reported.
        listener.onChatWrite();
    }

    private void chatWriteFailure(Request request, HelpResponseListener listener) {
        // Returns the message text the request carried (Base64 there, decoded here).
        listener.onChatWriteFailed(Base64.decode(request.getParam("message")));
    }

    private void ticket(HelpResponseListener listener) throws JSONException {
        listener.onTicket();
    }

    private void ticketFailure(int code, HelpResponseListener listener) {
        listener.onTicketFailed(code);
    }

    private void faq(JSONObject json, HelpResponseListener listener) throws JSONException {
        final List<FaqItem> faqItems = new LinkedList<FaqItem>();
        final JSONArray questions = json.getJSONArray("questions");
        // Each question needs both "question" and "answer", and the list keeps the array's order.
        for (int i = 0; i < questions.length(); i++) {
            final JSONObject q = questions.getJSONObject(i);
            final String question = q.getString("question");
            final String answer = q.getString("answer");
            faqItems.add(new FaqItem(question, answer));
        }
        listener.onFaq(faqItems);
    }

    private void faqFailure(HelpResponseListener listener) {
        listener.onFaqFailed();
    }

    // payment commands
    private void subscriptions(JSONObject json, SubscriptionsResponseListener listener) {
        // The JSONObject is written back to a string and handed to Gson, which maps it onto
        // SubscriptionResponse. A Gson parse failure is a runtime exception that the catch in
        // process turns into false.
        listener.onSubscriptions(GSON.fromJson(json.toString(), SubscriptionResponse.class));
    }

    private void subscriptionsFailure(int code, SubscriptionsResponseListener listener) {
        listener.onSubscriptionsFailure(code);
    }

    private void purchase(PaymentResponseListener listener) {
        listener.onPurchase();
    }

    private void purchaseFailure(int code, PaymentResponseListener listener) {
        listener.onPurchaseFailure(code);
    }

    // forwardings commands
    private void forwardings(JSONObject json, ForwardingsResponseListener listener) {
        // Uses the same string round-trip through Gson, mapped onto ForwardingsResponse.
        listener.onSuccess(GSON.fromJson(json.toString(), ForwardingsResponse.class));
    }

    private void forwardingsFailure(ForwardingsResponseListener listener) {
        listener.onFailure();
    }

    private void forwardingsAdd(EmptyResponseListener listener) {
        listener.onSuccess();
    }

    private void forwardingsAddFailure(EmptyResponseListener listener) {
        listener.onFailure();
    }

    private void forwardingsEdit(EmptyResponseListener listener) {
        listener.onSuccess();
    }

    private void forwardingsEditFailure(EmptyResponseListener listener) {
        listener.onFailure();
    }

    private void forwardingsRemove(EmptyResponseListener listener) {
        listener.onSuccess();
    }

    private void forwardingsRemoveFailure(EmptyResponseListener listener) {
        listener.onFailure();
    }

    // updates commands

    private void updates(JSONObject json, UpdatesResponseListener listener) {
        // Uses the same string round-trip through Gson, mapped onto UpdatesDetails.
        listener.onSuccess(GSON.fromJson(json.toString(), UpdatesDetails.class));
    }

    private void updatesFailure(UpdatesResponseListener listener) {
        listener.onFailure();
    }
}
