/*
 * Application subclass that wires up process-wide services when the app starts. onCreate stores
 * the context, builds the Dagger component, initialises Preferences, registers itself on the event
 * bus and a receiver for connectivity changes, starts Crashlytics and Answers, and creates a
 * notification channel on Android 8 and later. Static getters create the managers lazily from the
 * stored context, and instances held by Testing take priority for the auth and connection
 * managers. Bus handlers on the main thread open auth screens, decide automatic reconnects on
 * network changes and refresh the home-screen widgets.
 */
package net.jalrono;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;

import io.fabric.sdk.android.Fabric;

import net.jalrono.api.Api;
import net.jalrono.auth.AuthManager;
import net.jalrono.auth.activities.BannedActivity;
import net.jalrono.auth.activities.LoginActivity;
import net.jalrono.auth.activities.RegisterUnavailableActivity;
import net.jalrono.base.utils.EventBus;
import net.jalrono.base.utils.NetworkState;
import net.jalrono.base.utils.NotificationUtils;
import net.jalrono.connection.ConnectionManager;
import net.jalrono.connection.ConnectorService;
import net.jalrono.endpoints.EndpointManager;
import net.jalrono.help.HelpManager;
import net.jalrono.settings.Preferences;
import net.jalrono.widget.Widget1x1;
import net.jalrono.widget.Widget2x1;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Приложение.
 * Дополняет стандартный класс Application.
 */
public class App extends Application {

    private static final String TAG = "App";

    /**
     * Компонент DI Dagger.
     */
    private static AppComponent component;

    /**
     * Контекст приложения.
     */
    private static Context context;

    /** Возвращает компонент DI Dagger. */
    public static AppComponent getComponent() {
        return component;
    }

    /** Экземпляр Api. */
    private static Api api;

    /** Возвращает экземпляр Api. */
    static public Api getApi() {
        // Built on first call from the context stored in onCreate, so this and the other manager
        // getters must run after onCreate.
        if (api == null) {
            api = new Api(context);
        }
        return api;
    }

    /** Менеджер шлюзов. */
    private static EndpointManager endpointManager;

    /** Возвращает менеджер шлюзов. */
    public static EndpointManager getEndpointManager() {
        if (endpointManager == null) {
            endpointManager = new EndpointManager(context);
        }
        return endpointManager;
    }

    /** Менеджер аутентификации. */
    private static AuthManager authManager;

    /**
     * Возвращает экземпляр AuthManager.
     */
    public static AuthManager getAuthManager() {
        // An AuthManager found in Testing's list is returned ahead of the cached one and is never
        // stored in the field; the connection manager getter below follows the same rule.
        if (Testing.getAuthManager() != null)
            return Testing.getAuthManager();

        // Объект создаётся при первом обращении к нему
        if (authManager == null) {
            authManager = new AuthManager(context);
        }
        return authManager;
    }

    /** Менеджер VPN-подключения. */
    private static ConnectionManager connectionManager;

    /**
     * Возвращает экземпляр ConnectionManager.
     */
    public static ConnectionManager getConnectionManager() {
        if (Testing.getConnectionManager() != null)
            return Testing.getConnectionManager();

        // Объект создаётся при первом обращении к нему
        if (connectionManager == null) {
            connectionManager = new ConnectionManager(context);
        }
        return connectionManager;
    }

    /**
     * Called by ConnectionManager's constructor before its first events, whose subscribers call
     * getConnectionManager() again: they get this manager instead of making a second one.
     */
    public static void setConnectionManager(ConnectionManager manager) {
        connectionManager = manager;
    }


    /** Менеджер помощи. */
    private static HelpManager helpManager;

    /** Возвращает менеджер помощи. */
    static public HelpManager getHelpManager() {
        if (helpManager == null) {
            helpManager = new HelpManager(context);
        }
        return helpManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first because the getters and Preferences.init read this field.
        context = this;

        // build throws IllegalStateException without an AppModule, so the module carrying this
        // context must be supplied.
        component = DaggerAppComponent.builder()
                .appModule(new AppModule(this))
                .build();

        // Initialised before registering on the bus, so the network handler below, which reads
        // Preferences, finds it ready.
        Preferences.init(context);

        // Подписываемся на сообщения через шину событий.
        EventBus.register(this);

        // From Android 7 on, CONNECTIVITY_CHANGE reaches only receivers registered in code.
        registerReceiver(new NetworkState(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Включаем Crashlytics и Answers.
        Fabric.with(this, new Answers(), new Crashlytics());

        // Notification channels exist only from API 26 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtils.createNotificationChannel(context);
        }
    }

    // *************************************************************************
    // Обработчики событий шины
    // *************************************************************************

    /**
     * Событие успешной авторизации.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AuthManager.AuthorizedEvent e) {
        // Creates the connection manager here if nothing has requested it yet.
        getConnectionManager().init();
    }

    /**
     * Событие бана аккаунта.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AuthManager.BannedEvent e) {
        BannedActivity.startActivity(context);
    }

    /**
     * Событие недоступности регистрации.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AuthManager.RegisterUnavailableEvent e) {
        RegisterUnavailableActivity.startActivity(context);
    }

    /**
     * Событие необходимости ручного входа.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AuthManager.NeedManualLoginEvent e) {
        LoginActivity.startActivity(context);
    }

    /**
     * Событие изменения состояния подключения к сети.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NetworkState.NetworkStateChangedEvent e) {
        // A stored "1" sets onAny and "2" sets onWiFi; the default "0" sets neither, leaving only
        // the one-shot reconnect flag to start the service.
        String autoConnect = Preferences.getString("net.jalrono.auto_connect", "0");
        boolean onAny = autoConnect.equals("1");
        boolean onWiFi = autoConnect.equals("2");
        boolean noNetwork = (e.previousState == 0);
        boolean mobile = (e.previousState == 1);
        boolean reconnectOnNetworkUp = Preferences.getBoolean("net.jalrono.reconnect_on_network_up", false);

        // With the setting "2", moving from previous state 1 to state 2 matches mobile && onWiFi
        // and starts the service. Arriving in state 1 with the same setting starts nothing unless
        // the reconnect flag is set.
        switch (e.state) {
            case 1:
                if (reconnectOnNetworkUp || (noNetwork && onAny)) {
                    // Cleared before starting, so one flagged network-up triggers one start.
                    Preferences.putBoolean("net.jalrono.reconnect_on_network_up", false);
                    ConnectorService.start(context);
                }
                break;
            case 2:
                if (reconnectOnNetworkUp || (noNetwork && onAny) || (noNetwork && onWiFi)
                        || (mobile && onWiFi)) {
                    Preferences.putBoolean("net.jalrono.reconnect_on_network_up", false);
                    ConnectorService.start(context);
                }
                break;
        }

        // Reads the field rather than the getter, so a network change refreshes widgets without
        // creating the connection manager.
        if (connectionManager != null) {
            Widget1x1.update(context);
            Widget2x1.update(context);
        }
    }

    /**
     * Событие подключения/отключения от VPN.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionManager.ConnectionStateChangedEvent e) {
        Widget1x1.update(context);
        Widget2x1.update(context);
    }

    /**
     * Событие смены IP-адреса.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionManager.IpChangedEvent e) {
        // Only the 2x1 widget is refreshed on an IP change.
        Widget2x1.update(context);
    }
}
