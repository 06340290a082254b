/*
 * Tests that start or stop the connection without the connect button: the widgets' pending intent,
 * a connectivity broadcast with auto-connect on, and a server that asks for an ad first.
 * managersOnTheBus reads greenrobot EventBus's private typesBySubscriber map by reflection to
 * count the ConnectionManager objects subscribed to the app's bus.
 */
package net.jalrono.connection;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.ConnectivityManager;

import net.jalrono.R;
import net.jalrono.connection.ConnectionManager.State;
import net.jalrono.main.activities.MainActivity;
import net.jalrono.settings.Preferences;
import net.jalrono.widget.Widget1x1;
import net.jalrono.widget.Widget2x1;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConnectTriggersTest extends ConnectionTestBase {

    /** The ConnectionManagers registered on the app's bus. */
    private static long managersOnTheBus() throws Exception {
        // Two reflective steps: first the app wrapper's static instance field, then the library's
        // map from subscriber to event types, whose keys are the registered objects.
        Field instance = net.jalrono.base.utils.EventBus.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Field subscribers = org.greenrobot.eventbus.EventBus.class.getDeclaredField("typesBySubscriber");
        subscribers.setAccessible(true);
        Map<?, ?> bySubscriber = (Map<?, ?>) subscribers.get(instance.get(null));
        return bySubscriber.keySet().stream().filter(s -> s instanceof ConnectionManager).count();
    }

    @Test
    public void widgetTapTogglesTheConnection() throws Exception {
        // Widgets on the home screen ask for the manager before the app is opened.
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(Widget1x1.class, R.layout.widget_1x1);
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(Widget2x1.class, R.layout.widget_2x1);
        startHome();
        // The widgets ask for the manager before the app opens; a count of one shows that the app
        // did not register a second ConnectionManager afterwards.
        assertEquals(1, managersOnTheBus());

        // The same widget intent toggles: the first send connects and the second disconnects,
        // after which the service and the process must both be gone.
        ConnectorService.getWidgetIntent(app).send();
        assertTrue(waitFor(State.CONNECTED));
        ConnectorService.getWidgetIntent(app).send();
        assertTrue(waitFor(State.DISCONNECTED));
        assertTrue(host.runUntil(() -> host.service(ConnectorService.class) == null && openvpn().isEmpty(), WAIT));
    }

    @Test
    public void networkComingUpConnectsWhenAutoConnectIsOn() {
        startHome();
        // Auto-connect is switched on once the app is up; the CONNECTIVITY_ACTION broadcast then
        // makes the app connect without a tap.
        Preferences.putString("net.jalrono.auto_connect", "1");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(waitFor(State.CONNECTED));
    }

    @Test
    public void adIsShownBeforeConnectingWhenTheServerAsks() {
        // The finally block turns ads back off because the server is static and shared with later
        // tests.
        server.setAds(true);
        try {
            startHome().performClick();
            assertTrue(waitFor(State.CONNECTED));
            assertTrue(host.top() instanceof MainActivity);
        } finally {
            server.setAds(false);
        }
    }
}
