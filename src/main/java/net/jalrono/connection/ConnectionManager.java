/*
 * Runs one VPN connection from start to finish. It loads the country and server list, the login
 * and certificate, the time limits and the public IP from the API, and works out from these
 * whether a connection can start. It then drives OpenVpnProtocol through connect and disconnect
 * and posts every change on EventBus. connect picks a country and server and sets CONNECTING, then
 * may first ask the API for permission to start, which can show an ad. After that it either
 * fetches an anti-DPI pre-shared config or starts the OpenVPN profile directly. Protocol and
 * service callbacks feed states back through setState, which refreshes the IP, reports failed
 * attempts and carries out a pending reconnect. Loading flags drop repeated requests, -1 marks
 * unknown values, and init must be called once after construction to start the first loads.
 */
package net.jalrono.connection;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.jalrono.App;
import net.jalrono.R;
import net.jalrono.api.ResponseListener;
import net.jalrono.auth.AuthManager;
import net.jalrono.base.utils.Base64;
import net.jalrono.base.utils.EventBus;
import net.jalrono.base.utils.IO;
import net.jalrono.base.utils.NetworkState;
import net.jalrono.base.utils.Timer;
import net.jalrono.base.utils.WeakEventHandler;
import net.jalrono.connection.activities.TunErrorActivity;
import net.jalrono.connection.models.ConnectionContext;
import net.jalrono.connection.models.Country;
import net.jalrono.connection.models.ForwardedPort;
import net.jalrono.connection.models.PreSharedConfig;
import net.jalrono.connection.models.Server;
import net.jalrono.connection.openvpn.OpenVpnService;
import net.jalrono.connection.utils.ConnectionLog;
import net.jalrono.payment.activities.AdMobActivity;
import net.jalrono.settings.Preferences;

import org.greenrobot.eventbus.Subscribe;

public class ConnectionManager {
    private static final String TAG = "ConnectionManager";

    /**
     * The only move into CONNECTING shown here is connect, and into CONNECTED the OpenVPN
     * "CONNECTED" report; all other states arrive from the protocol callback or serviceFinished.
     */
    public enum State {
        DISCONNECTED, DISCONNECTING, CONNECTING, CONNECTED
    }

    /**
     * updateConnectionAbility tests these in the order NO_DATA, NO_CERT, NO_TIME, NO_COUNTRIES,
     * and the first failing test wins.
     */
    public enum ConnectionAbility {
        AVAILABLE, NO_DATA, NO_CERT, NO_TIME, NO_COUNTRIES;
    }

    /**
     * Posted on every updateConnectionAbility call, even when the value has not changed.
     */
    public static class ConnectionAbilityEvent {
        public final ConnectionAbility ability;
        public ConnectionAbilityEvent(ConnectionAbility ability) {
            this.ability = ability;
        }
    }

    /**
     * Also posted with Country.AUTO whenever updateConnections resets the selection, and again
     * once onConnections has restored the saved choice.
     */
    public static class SelectCountryEvent {
        public final Country selectedCountry;
        public SelectCountryEvent(Country selectedCountry) {
            this.selectedCountry = selectedCountry;
        }
    }

    /**
     * Carries no data; listeners read the new list through getCountries.
     */
    public static class CountriesEvent {
    }

    public static class LimitsEvent {
        public final int availableSeconds;
        public final int availableHours;
        public LimitsEvent(int availableSeconds, int availableHours) {
            this.availableSeconds = availableSeconds;
            this.availableHours = availableHours;
        }
    }

    /**
     * Posted once, on the tick that brings the countdown to zero.
     */
    public static class TimeIsOverEvent {
    }

    /**
     * Posted on every tick, including the final one that reaches zero.
     */
    public static class SecondTimerEvent {
        public final int availableSeconds;
        public SecondTimerEvent(int availableSeconds) {
            this.availableSeconds = availableSeconds;
        }
    }

    public static class ForwardedPortsUpdated {
    }

    public static class IpChangedEvent {
    }

    /**
     * additionalState is null after a disconnect; percent runs 10 to 90 during a connect and is 0
     * once connected or disconnected.
     */
    public static class ConnectionProgressChangedEvent {
        public final int percent;
        public final String additionalState;

        public ConnectionProgressChangedEvent(int percent, String additionalState) {
            this.percent = percent;
            this.additionalState = additionalState;
        }
    }

    public static class ConnectionStateChangedEvent {
        public final State state;
        public ConnectionStateChangedEvent(State state) {
            this.state = state;
        }
    }

    /**
     * Built with protocolCallback, so every tunnel state it reports goes through setState.
     */
    private final OpenVpnProtocol protocol;

    private final Context context;
    private ConnectionAbility connectionAbility = ConnectionAbility.NO_DATA;
    /**
     * Built anew by each connect call and never cleared. connectPending, onPresharedConfig and
     * sendConnectionErrorReport read it later.
     */
    private ConnectionContext connectionContext;
    private State connectionState;

    /**
     * Derived from the connection username in onConnections; it stays null until the first
     * connections response.
     */
    private String certificatePath;
    private String connectionUsername;
    private String connectionPassword;

    /**
     * null means not loaded. Once loaded it holds AUTO first, then the available countries, then
     * the others.
     */
    private ArrayList<Country> countries;
    /**
     * Counts only the available countries from the last response, not AUTO or the others.
     */
    private int availableCountriesCount = 0;
    /**
     * AUTO makes connect pick getBestCountry at each attempt.
     */
    private Country selectedCountry = Country.AUTO;

    /**
     * -1 until the first state change.
     */
    private int connectionProgressPercent = -1;
    private String additionalState;

    /**
     * -1 means unknown or loading, and 0 means the time is used up. It counts down once a second
     * while positive.
     */
    private int availableSeconds = -1;
    /**
     * Holds the value from before the last limits reload, so onLimits can tell whether time went
     * from none to some. onLimits resets it to -1 after each use.
     */
    private int oldAvailableSeconds = -1;
    private int availableHours = -1;
    private final Timer secondsTimer;

    /**
     * Makes init run only once.
     */
    private boolean isInitialized;
    /**
     * Each loading flag makes further calls of its update method return at once until the answer
     * or failure arrives.
     */
    private boolean isConnectionsLoading;
    private boolean isLimitsLoading;

    /**
     * null means unknown. It is cleared on each CONNECTED or DISCONNECTED state and by setIp, then
     * filled by the IP responses.
     */
    private String ip;
    private String countryCode;
    private String city;
    private boolean isIpLoading;
    private ArrayList<String> dynamicIps;
    /**
     * null means not loaded; an empty list means the request failed.
     */
    private ArrayList<ForwardedPort> forwardedPorts;

    private boolean reconnect;

    // region Initialization

    public ConnectionManager(Context context) {
        this.context = context;
        // protocolCallback is a field initializer, so it already exists here when the protocol is
        // built below.
        localHandler = new LocalHandler(this);
        connectionState = State.DISCONNECTED;
        App.setConnectionManager(this);
        protocol = new OpenVpnProtocol(context, protocolCallback);
        secondsTimer = new SecondsTimer();
        // availableSeconds is still -1, so this always yields and posts NO_DATA.
        updateConnectionAbility();
        // Registered last, so login and logout events only arrive once every field is set.
        EventBus.register(this);
    }

    /**
     * The guard makes repeat calls do nothing. The three loads start in parallel and each finishes
     * in its own callback.
     */
    public void init() {
        if (!isInitialized) {
            isInitialized = true;
            updateConnections();
            updateLimits();
            updateIp();
        }
    }

    @Subscribe
    public void onEvent(AuthManager.LoginEvent event) {
        // The reloads run 2000 ms later through localHandler; if a request of the same kind is
        // still in flight by then, the update method ignores it.
        updateConnectionsDelayed(2000);
        updateLimitsDelayed(2000);
    }

    @Subscribe
    public void onEvent(AuthManager.RegisterEvent event) {
        updateConnectionsDelayed(2000);
        updateLimitsDelayed(2000);
    }

    @Subscribe
    public void onEvent(AuthManager.LogoutEvent event) {
        // The tunnel is stopped first, then updateConnections clears the login, country list and
        // selection before reloading.
        disconnect();
        updateConnections();
        updateLimits();
    }

    // endregion

    // region Connectivity ability

    public ConnectionAbility getConnectivityAbility() {
        return connectionAbility;
    }

    /**
     * Example: with availableSeconds 0 and no certificate file the result is NO_CERT, not NO_TIME,
     * because the certificate check comes first.
     */
    private void updateConnectionAbility() {
        if (availableSeconds == -1 || countries == null) {
            connectionAbility = ConnectionAbility.NO_DATA;
        } else if (!isCertificateValid()) {
            connectionAbility = ConnectionAbility.NO_CERT;
        } else if (availableSeconds == 0) {
            connectionAbility = ConnectionAbility.NO_TIME;
        } else if (availableCountriesCount == 0) {
            connectionAbility = ConnectionAbility.NO_COUNTRIES;
        } else {
            connectionAbility = ConnectionAbility.AVAILABLE;
        }
        EventBus.post(new ConnectionAbilityEvent(connectionAbility));
    }

    // endregion

    // region Connection state

    public State getState() {
        return connectionState;
    }

    public int getConnectionProgressPercent() {
        return connectionProgressPercent;
    }

    public String getAdditionalState() {
        return additionalState;
    }

    public ConnectionContext getConnectionContext() {
        return connectionContext;
    }

    public void onAdShown() {
        connectPending();
    }

    /**
     * Inside the switch this.connectionState still holds the old state, so the branches test the
     * transition; the new value is only stored at the end.
     */
    private void setState(final State connectionState) {
        switch (connectionState) {
            case CONNECTING:
                connectionProgressPercent = 10;
                additionalState = context.getString(R.string.connecting);
                break;

            case CONNECTED:
                connectionProgressPercent = 0;
                additionalState = context.getString(R.string.connected);
                // In both CONNECTED and DISCONNECTED, open API connections are closed and the IP
                // is cleared. A fresh lookup is scheduled 1 s later because the public address
                // changes with the tunnel.
                App.getApi().closeConnections();
                ip = null;
                updateIpDelayed(1000);
                Preferences.increment("net.jalrono.success_connect_count");
                break;

            case DISCONNECTED:
                connectionProgressPercent = 0;
                additionalState = null;
                App.getApi().closeConnections();
                ip = null;
                updateIpDelayed(1000);
                // Only a real drop counts, not a repeated DISCONNECTED. With no network at that
                // moment, a preference flag records that a reconnect should happen when the
                // network returns.
                if (this.connectionState != State.DISCONNECTED) {
                    if (!NetworkState.isNetworkAvailable(context)) {
                        Preferences.putBoolean("net.jalrono.reconnect_on_network_up", true);
                    }
                }
                // Going from CONNECTING straight to DISCONNECTED means the attempt failed, so it
                // is reported to the API.
                if (this.connectionState == ConnectionManager.State.CONNECTING) {
                    sendConnectionErrorReport();
                }
                // reconnect is set by selectCountry, selectServer, enableAntiDPI and brokenPie
                // just before they call disconnect. It is consumed here once the old tunnel has
                // reported DISCONNECTED; the CONNECTING that connect sets then stands.
                if (reconnect) {
                    connect(false);
                    reconnect = false;
                    // connect calls setState(CONNECTING) recursively, which already stored and
                    // posted the new state; returning keeps this call from overwriting it. If
                    // connect found no country or server, it never set CONNECTING, so control
                    // falls through and DISCONNECTED is recorded.
                    if (this.connectionState == State.CONNECTING) {
                        return;
                    }
                }
                break;
        }
        this.connectionState = connectionState;
        EventBus.post(new ConnectionStateChangedEvent(this.connectionState));
        EventBus.post(new ConnectionProgressChangedEvent(connectionProgressPercent, additionalState));
    }

    // endregion

    // region Connection

    @SuppressWarnings("UnusedDeclaration")
    public void connect(boolean requestStart) {
        // Example: with the selection AUTO and the best country's chosen server AUTO, the attempt
        // uses getBestCountry and then that country's getBestServer. With no available country
        // nothing happens and the state stays as it was.
        Country country = this.selectedCountry;
        boolean isAutoSelectedCountry = false;
        if (Country.AUTO.equals(selectedCountry)) {
            country = getBestCountry();
            isAutoSelectedCountry = true;
        }
        if (country != null) {
            Server server = country.getSelectedServer();
            Server bestServer = country.getBestServer();
            if (server.equals(Server.AUTO)) {
                server = bestServer;
            }
            if (server != null) {
                // Records the best server id and whether the country was picked automatically; the
                // start request and the error report both use them.
                connectionContext = new ConnectionContext(country, server, bestServer.id,
                        isAutoSelectedCountry);
                // CONNECTING comes before the requests, whose answers (on another thread) go on
                // only while CONNECTING.
                setState(State.CONNECTING);
                // With requestStart the tunnel waits for onConnectionStart or
                // onConnectionStartFailure. Without it, as in onVpnServicePrepared, the tunnel
                // starts at once.
                if (requestStart) {
                    App.getApi().connectionStart(server.id, isAutoSelectedCountry,
                            bestServer.id, responseListener);
                } else {
                    connect(server);
                }
            }
        }
    }

    private void connect(Server server) {
        // Anti-DPI is used if the global preference is on or the server demands it. The config
        // request then continues in onPresharedConfig, which starts the tunnel.
        if (Preferences.getBoolean("net.jalrono.use_antidpi", false) || server.useAntiDPI) {
            // The transport preference defaults to false, that is TCP, both for the config request
            // and for the plain profile.
            boolean useUdp = Preferences.getBoolean("net.jalrono.use_udp", false);
            App.getApi()
                    .preSharedConfig(server.id, useUdp ? "udp" : "tcp",
                            responseListener);
        } else {
            ConnectionLog.info("**************** N E W  S E S S I O N ****************");
            protocol.connect(OpenVpnProtocol.Profile.openvpn(server.ip, server.port,
                    connectionContext.session, certificatePath,
                    Preferences.getBoolean("net.jalrono.use_udp", false)));
        }
    }

    /**
     * Resumes an attempt only while it is still CONNECTING. A disconnect during the ad or the
     * start request therefore drops it.
     */
    private void connectPending() {
        if (connectionState == State.CONNECTING) {
            if (connectionContext != null) {
                connect(connectionContext.server);
            }
        }
    }

    public void onVpnServicePrepared() {
        connect(false);
    }

    /**
     * Only stops the service; the state changes later through the service callbacks, if at all.
     */
    public void onVpnServicePrepareFailed() {
        ConnectorService.stop(context);
    }

    /**
     * Only asks the protocol to stop. The state change arrives later through protocolCallback or
     * serviceFinished, so the state is unchanged when this returns.
     */
    public void disconnect() {
        if (connectionState != State.DISCONNECTED) {
            protocol.disconnect();
        }
    }

    private void sendConnectionErrorReport() {
        App.getApi().connectionError(
                connectionContext.server.id,
                connectionContext.isAutoSelectedCountry,
                connectionContext.isUdp ? "udp" : "tcp",
                connectionContext.protocol,
                connectionContext.server.port
        );
    }

    // region Country selection

    public List<Country> getCountries() {
        return countries;
    }

    /**
     * A change is either another country code or another chosen server id. For example, the same
     * country with a different chosen server still counts as a new selection.
     */
    public void selectCountry(Country country) {
        if (!selectedCountry.code.equals(country.code)
                || !selectedCountry.getSelectedServer().id.equals(country.getSelectedServer().id)) {
            selectedCountry = country;
            Preferences.putString("net.jalrono.selected_country_code",
                    selectedCountry.code);
            EventBus.post(new SelectCountryEvent(selectedCountry));
            if (connectionState != State.DISCONNECTED) {
                disconnect();
                reconnect = true;
            }
        }
    }

    public void selectServer(Server server) {
        // Only servers of the current country are accepted, and only when different from the
        // current choice; the id is saved so onConnections can restore it.
        if (selectedCountry.servers.contains(server) && !selectedCountry.getSelectedServer().equals(server)) {
            selectedCountry.setSelectedServer(server);
            Preferences.putString("net.jalrono.selected_server_id",
                    server.id);
            if (connectionState != State.DISCONNECTED) {
                disconnect();
                reconnect = true;
            }
        }
    }

    /**
     * Returns the available country with the lowest priority value.
     */
    public Country getBestCountry() {
        // Ties keep the earlier country in list order because the test is strict. For example,
        // priorities 3, 1, 1 return the first country with 1. It returns null when no country is
        // AVAILABLE.
        if (countries != null && countries.size() > 0) {
            int priority = Integer.MAX_VALUE;
            Country topCountry = null;
            for (Country country : countries) {
                if (country.type == Country.Type.AVAILABLE && country.priority < priority) {
                    priority = country.priority;
                    topCountry = country;
                }
            }
            return topCountry;
        }
        return null;
    }

    public Country getSelectedCountry() {
        return selectedCountry;
    }

    // endregion Country selection

    // region Connection providers

    private final OpenVpnProtocol.Callback protocolCallback = new OpenVpnProtocol.Callback() {
        @Override
        public void onStateChanged(State state) {
            setState(state);
        }
    };

    /**
     * Public so the OpenVPN service can report back to this manager.
     */
    public final OpenVpnService.Callback openVpnServiceCallback = new OpenVpnService.Callback() {
        @Override
        public void serviceFinished() {
            // The guard keeps a finished service from running the DISCONNECTED branch twice, which
            // would otherwise repeat the error report or a reconnect.
            if (connectionState != State.DISCONNECTED) {
                setState(State.DISCONNECTED);
            }
        }

        @Override
        public void onOpenVpnStateUpdated(String state) {
            // Unknown state strings leave the progress unchanged but it is still posted. For
            // CONNECTED, setState sets it to 0 and posts it itself, so it is posted a second time
            // below.
            switch (state) {
                case "WAIT":
                    connectionProgressPercent = 20;
                    additionalState = context.getString(R.string.state_wait);
                    break;

                case "AUTH":
                    connectionProgressPercent = 40;
                    additionalState = context.getString(R.string.state_auth);
                    break;

                case "GET_CONFIG":
                    connectionProgressPercent = 60;
                    additionalState = context.getString(R.string.state_get_config);
                    break;

                case "ASSIGN_IP":
                    connectionProgressPercent = 80;
                    additionalState = context.getString(R.string.state_assign_ip);
                    break;

                case "ADD_ROUTES":
                    connectionProgressPercent = 90;
                    additionalState = context.getString(R.string.state_add_routes);
                    break;

                case "CONNECTED":
                    setState(State.CONNECTED);
                    break;
            }
            EventBus.post(new ConnectionProgressChangedEvent(connectionProgressPercent, additionalState));
        }

        @Override
        public void enableAntiDPI() {
            // The preference stays on, so this reconnect and all later connects take the
            // pre-shared config path.
            Preferences.putBoolean("net.jalrono.use_antidpi", true);
            disconnect();
            reconnect = true;
        }

        @Override
        public void certificateNotValid() {
            Toast.makeText(context, R.string.certificate_is_not_valid, Toast.LENGTH_LONG).show();
        }

        @Override
        public void brokenPie() {
            protocol.setPieIsBroken();
            disconnect();
            reconnect = true;
        }

        @Override
        public void onTunError(Throwable e) {
            // Unlike enableAntiDPI and brokenPie, this shows an error screen and stops without
            // setting reconnect.
            TunErrorActivity.startActivity(context, e.toString());
            disconnect();
        }
    };

    // endregion

    // region Server responses

    private ResponseListener responseListener = new ConnectionResponseListener() {

        // region Countries

        @Override
        public void onConnections(String username, String password,
                                  ArrayList<Country> availableCountries,
                                  ArrayList<Country> otherCountries) {
            isConnectionsLoading = false;
            // The list is rebuilt from scratch, with AUTO first so it always shows as a choice.
            countries = new ArrayList<>();
            countries.add(Country.AUTO);
            countries.addAll(availableCountries);
            countries.addAll(otherCountries);
            EventBus.post(new CountriesEvent());

            availableCountriesCount = availableCountries.size();
            String selectedCountryCode = Preferences.getString(
                    "net.jalrono.selected_country_code", null);
            String selectedServerId = Preferences.getString(
                    "net.jalrono.selected_server_id", null);
            // The saved country is restored only from the available list and only if its type is
            // AVAILABLE. The saved server is restored only if its id matches. Otherwise the
            // selection stays AUTO, as set by updateConnections.
            for (Country country : availableCountries) {
                if (country.type == Country.Type.AVAILABLE && country.code.equals(selectedCountryCode)) {
                    selectedCountry = country;
                    for (Server server : country.servers) {
                        if (server.id.equals(selectedServerId)) {
                            country.setSelectedServer(server);
                        }
                    }
                }
            }
            // Writes back the country actually chosen, which is AUTO's code when the saved one no
            // longer exists.
            Preferences.putString("net.jalrono.selected_country_code", selectedCountry.code);
            EventBus.post(new SelectCountryEvent(selectedCountry));

            connectionUsername = username;
            connectionPassword = password;
            certificatePath = OpenVpnProtocol.getCertificatePath(context, connectionUsername);
            // When a certificate has to be fetched, the ability computed below is NO_CERT until
            // onOpenvpnCert writes the file.
            if (!isCertificateValid()) {
                // get certificate
                App.getApi().openvpnCert(responseListener);
            }

            updateConnectionAbility();
        }

        @Override
        public void onConnectionsFailure(int errorCode) {
            // Only clears the flag. countries stays null, so the ability stays NO_DATA and nothing
            // asks again here.
            isConnectionsLoading = false;
        }

        // endregion

        // region Certificate

        @Override
        public void onOpenvpnCert(byte[] cert) {
            // A failed write is only logged. The ability check then reads the file and finds it
            // missing, empty or stale, so it stays NO_CERT.
            if (!IO.writeToFile(certificatePath, cert)) {
                ConnectionLog.error(TAG, "Failed to write openvpn cert");
            }
            updateConnectionAbility();
        }

        @Override
        public void onOpenvpnCertFailure(int errorCode) {
        }

        @Override
        public void onPresharedConfig(PreSharedConfig config) {
            // The key is written to its fixed path before the anti-DPI profile starts.
            final String key = Base64.decode(config.key);
            if (!IO.writeToFile(OpenVpnProtocol.getPresharedKeyPath(context), key)) {
                ConnectionLog.error(TAG, "Failed to write pre-shared key");
            }

            // If the attempt was cancelled while the config request was pending, nothing starts
            // and the state is forced to DISCONNECTED.
            if (connectionState == State.CONNECTING) {
                protocol.connect(OpenVpnProtocol.Profile.antiDPI(config.remote, config.port,
                        connectionContext.session, config.ifconfig,
                        Preferences.getBoolean("net.jalrono.use_udp", false)));
            } else {
                setState(State.DISCONNECTED);
            }
        }

        @Override
        public void onPresharedConfigFailure() {
            // Without the config no tunnel can start, so the attempt ends here.
            setState(State.DISCONNECTED);
        }

        // endregion

        // region Connections start

        @Override
        public void onConnectionStart(boolean needShowAd) {
            // Answers that arrive after the attempt ended are ignored. With an ad, the attempt
            // resumes only when onAdShown calls connectPending.
            if (connectionState == State.CONNECTING) {
                if (needShowAd) {
                    AdMobActivity.startActivity(context);
                } else {
                    connectPending();
                }
            }
        }

        @Override
        public void onConnectionStartFailure() {
            // A failed start request does not stop the attempt; it goes on as if allowed.
            connectPending();
        }

        // endregion

        // region Limits

        @Override
        public void onLimits(@SuppressWarnings("UnusedParameters") String accountType, int calcSeconds, int uphourFrequency) {
            // Example: first load (old value -1) or time that had run out (old value 0), now 3600
            // seconds. The timer starts and the connections reload, and the loading flag drops
            // that reload if one is already running. With 0 seconds no timer runs and the ability
            // becomes NO_TIME.
            isLimitsLoading = false;
            availableSeconds = calcSeconds;
            availableHours = uphourFrequency;
            if (availableSeconds > 0) {
                secondsTimer.start();
                if (oldAvailableSeconds <= 0) {
                    updateConnections();
                }
            }
            oldAvailableSeconds = -1;
            updateConnectionAbility();
            EventBus.post(new LimitsEvent(availableSeconds, availableHours));
        }

        @Override
        public void onLimitsFailure() {
            isLimitsLoading = false;
            // The home screen waits on the limits, so they are asked for again.
            updateLimitsDelayed(2000);
        }

        // endregion

        // region Hour

        @Override
        public void onGetHour() {
            // Both outcomes reload the limits. updateLimits first overwrites the value addHour
            // saved with -1, so onLimits treats any positive time as newly gained and reloads the
            // connections.
            updateLimits();
        }

        @Override
        public void onGetHourFailure(int errorCode) {
            updateLimits();
        }

        // endregion

        // region Ip

        @Override
        public void onIp(String countryCode, String city, boolean needSettings, String currentIp) {
            // countryCode and city are stored before the follow-up requests, which pass this
            // listener so their answers come back here.
            isIpLoading = false;
            ip = currentIp;
            ConnectionManager.this.countryCode = countryCode;
            ConnectionManager.this.city = city;
            // With needSettings, IpChangedEvent is posted by the dynamic IP responses instead.
            // The DNS filter is disabled only when malware protection, which defaults to on, is
            // turned off.
            if (needSettings) {
                if (!Preferences.getBoolean("net.jalrono.enable_malware_protection", true)) {
                    App.getApi().disableDnsFilter(this);
                }
                App.getApi().dynamicIps(this);
                App.getApi().forwardedPorts(this);
            } else {
                EventBus.post(new IpChangedEvent());
            }
        }

        @Override
        public void onIpFailure() {
            isIpLoading = false;
            // The home screen waits on the location, so it is asked for again.
            updateIpDelayed(1000);
        }

        // endregion

        // region Dynamic IPs

        @Override
        public void onDynamicIps(String currentIp, ArrayList<String> pool) {
            // The address from the dynamic IP answer replaces the one from the IP lookup.
            ConnectionManager.this.ip = currentIp;
            dynamicIps = pool;
            EventBus.post(new IpChangedEvent());
        }

        @Override
        public void onDynamicIpsFailure() {
            // Posted on failure too, so listeners stop waiting. The pool stays null, as updateIp
            // left it.
            EventBus.post(new IpChangedEvent());
        }

        // endregion

        // region Dynamic Ip change

        @Override
        public void onSetDynamicIp(String newIp) {
            ConnectionManager.this.ip = newIp;
            EventBus.post(new IpChangedEvent());
        }

        @Override
        public void onSetDynamicIpFailure() {
            // Falls back to a plain lookup to refill the ip that setIp cleared. This calls the API
            // directly and does not set isIpLoading or clear the other fields.
            App.getApi().ip(this);
        }

        // endregion

        // region Forwarded ports

        @Override
        public void onForwardedPorts(ArrayList<ForwardedPort> ports) {
            forwardedPorts = ports;
            EventBus.post(new ForwardedPortsUpdated());
        }

        @Override
        public void onForwardedPortsFailure() {
            // An empty list, not null, tells getForwardingIps callers that loading finished.
            forwardedPorts = new ArrayList<>();
            EventBus.post(new ForwardedPortsUpdated());
        }

        // endregion

    };

    public void updateConnections() {
        if (isConnectionsLoading) {
            return;
        }
        isConnectionsLoading = true;
        // Everything is reset before the request, so until the answer the ability computes as
        // NO_DATA and the selection as AUTO.
        countries = null;
        availableCountriesCount = 0;
        selectedCountry = Country.AUTO;
        EventBus.post(new SelectCountryEvent(Country.AUTO));
        connectionUsername = null;
        connectionPassword = null;
        App.getApi().connections("openvpn", responseListener);
    }

    @SuppressWarnings("SameParameterValue")
    private void updateConnectionsDelayed(int delay) {
        localHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE_CONNECTIONS, delay);
    }

    /**
     * Example: a non-empty file last written eight days ago fails the age check, so the next
     * connections response asks for a new certificate.
     */
    private boolean isCertificateValid() {
        if (certificatePath == null) {
            return false;
        }
        // A null path (before the first connections response), a missing file and an empty file
        // all count as invalid.
        File file = new File(certificatePath);
        // the certificate is renewed when older than a week
        return file.exists() && file.length() > 0 &&
                System.currentTimeMillis() - file.lastModified() < DateUtils.WEEK_IN_MILLIS;
    }

    // endregion

    // region Limits

    public boolean isLimitsUpdating() {
        // Tests the -1 that updateLimits and addHour store while a reload is pending.
        return availableSeconds == -1;
    }

    public int getAvailableSeconds() {
        return availableSeconds;
    }

    public int getAvailableHours() {
        return availableHours;
    }

    public void updateLimits() {
        if (isLimitsLoading) {
            return;
        }
        isLimitsLoading = true;
        // The old value is kept for onLimits. The timer stops so it cannot decrement the -1
        // placeholder.
        oldAvailableSeconds = availableSeconds;
        availableSeconds = -1;
        availableHours = -1;
        secondsTimer.stop();

        App.getApi().limits(responseListener);
    }

    @SuppressWarnings("SameParameterValue")
    private void updateLimitsDelayed(int delay) {
        localHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE_LIMITS, delay);
    }

    /**
     * Clears the limits like updateLimits but ignores isLimitsLoading. onGetHour or
     * onGetHourFailure then starts the reload.
     */
    public void addHour() {
        oldAvailableSeconds = availableSeconds;
        availableSeconds = -1;
        availableHours = -1;
        secondsTimer.stop();

        App.getApi().getHour(responseListener);
    }

    // endregion

    // region Dynamic IPs

    public boolean isLocationUpdating() {
        // True while a lookup runs or while the address or country is missing. Because each
        // CONNECTED or DISCONNECTED clears ip, it stays true until the next answer.
        return isIpLoading || ip == null || countryCode == null;
    }

    public String getIp() {
        return ip;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCity() {
        return city;
    }

    public ArrayList<String> getAvailableIps() {
        return dynamicIps;
    }

    public ArrayList<ForwardedPort> getForwardingIps() {
        return forwardedPorts;
    }

    @SuppressWarnings("SameParameterValue")
    private void updateIpDelayed(int delay) {
        localHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE_IP, delay);
    }

    public void updateIp() {
        if (isIpLoading) {
            return;
        }
        // All location data is cleared before the request, so nothing stale shows while it runs.
        isIpLoading = true;
        dynamicIps = null;
        forwardedPorts = null;
        countryCode = null;
        city = null;
        ip = null;
        App.getApi().ip(responseListener);
    }

    public void setIp(String newIp) {
        // Clearing ip makes isLocationUpdating true until onSetDynamicIp or the fallback lookup
        // answers.
        ip = null;
        App.getApi().setDynamicIp(newIp, responseListener);
    }

    // endregion

    private class SecondsTimer extends Timer {

        protected SecondsTimer() {
            // Ticks every 1000 ms.
            super(1000);
        }

        @Override
        public void onTimerTick() {
            // Example: from 2, the first tick gives 1 and the second gives 0. On that tick the
            // timer stops, the ability becomes NO_TIME, the connections reload and TimeIsOverEvent
            // is posted, then the tick event with 0 follows.
            availableSeconds--;
            if (availableSeconds == 0) {
                secondsTimer.stop();
                updateConnectionAbility();
                updateConnections();
                EventBus.post(new TimeIsOverEvent());
            }
            EventBus.post(new SecondTimerEvent(availableSeconds));
        }
    }

    // region Local Handler

    private static final int MESSAGE_UPDATE_CONNECTIONS = 1;
    private static final int MESSAGE_UPDATE_LIMITS = 2;
    private static final int MESSAGE_UPDATE_IP = 3;

    private final LocalHandler localHandler;

    /**
     * Handles the delayed messages: it passes the manager into handleEvent, which calls the
     * matching update method. That method still ignores the call if its request is in flight.
     */
    private static class LocalHandler extends WeakEventHandler<ConnectionManager> {

        public LocalHandler(ConnectionManager manager) {
            super(manager);
        }

        @Override
        public void handleEvent(ConnectionManager manager, int messageId, Bundle data) {
            switch (messageId) {
                case MESSAGE_UPDATE_CONNECTIONS:
                    manager.updateConnections();
                    break;

                case MESSAGE_UPDATE_LIMITS:
                    manager.updateLimits();
                    break;

                case MESSAGE_UPDATE_IP:
                    manager.updateIp();
                    break;
            }
        }
    }

    // endregion

}
