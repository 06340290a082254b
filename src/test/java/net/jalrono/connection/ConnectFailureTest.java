/*
 * Robolectric tests of how a connection attempt fails or recovers. Each test reaches the home
 * screen through ConnectionTestBase, sets up a fault on the API server or on the VPN builder
 * shadow, then runs the looper until connectorStopped or another condition holds within WAIT. The
 * results are checked from outside the connector: the server's recorded requests, the posted
 * notification, the connection log, the config file on disk and the live openvpn child processes.
 */
package net.jalrono.connection;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.VpnService;
import android.widget.Button;
import android.widget.TextView;

import net.jalrono.App;
import net.jalrono.R;
import net.jalrono.connection.ConnectionManager.ConnectionAbility;
import net.jalrono.connection.ConnectionManager.State;
import net.jalrono.connection.activities.TunErrorActivity;
import net.jalrono.connection.utils.ConnectionLog;
import net.jalrono.host.shadows.ShadowVpnServiceBuilder;
import net.jalrono.settings.Preferences;

import org.junit.Test;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConnectFailureTest extends ConnectionTestBase {

    /**
     * Stopped needs all three together: no ConnectorService, the manager back at DISCONNECTED, and
     * no live openvpn child. Checking the state alone would pass while the service or the process
     * still lingers.
     */
    private boolean connectorStopped() {
        return host.service(ConnectorService.class) == null && state() == State.DISCONNECTED && openvpn().isEmpty();
    }

    /**
     * Reads a posted notification by id from Robolectric's shadow of NotificationManager; it is
     * null while nothing with that id was posted.
     */
    private Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    @Test
    public void noTimeLeftDisablesConnectAndStopsTheConnector() {
        Button button = startHome();
        // The account is set to zero seconds on the server, and the tap on the time label lets the
        // app fetch its limits again; only then does the manager reach NO_TIME.
        server.setSeconds(username(), 0);
        host.top().findViewById(R.id.timeTextView).performClick();
        assertTrue(host.runUntil(() -> App.getConnectionManager().getConnectivityAbility() == ConnectionAbility.NO_TIME, WAIT));
        assertFalse(button.isEnabled());

        // A widget tap or auto-connect starts the connector all the same.
        ConnectorService.start(app);
        // Even with no time left, the started service posts the cannot_connect_time notification
        // and stops, and it never writes the OpenVPN config file.
        assertTrue(host.runUntil(() -> notification(1919) != null && connectorStopped(), WAIT));
        assertEquals(app.getString(R.string.cannot_connect_time), notification(1919).extras.getString("android.text"));
        assertFalse(new File(OpenVpnProtocol.getOpenVPNConfigPath(app)).exists());
    }

    @Test
    public void fatalFromOpenvpnEndsTheProcessReportsTheErrorAndGivesUpAfterThreeTries() {
        // No TUN: the management thread answers OPENTUN with cancel, and openvpn ends with >FATAL:.
        ShadowVpnServiceBuilder.setEstablishReturnsNull(true);
        startHome().performClick();
        assertTrue(host.runUntil(() -> state() == State.CONNECTING, WAIT));
        assertTrue(host.runUntil(this::connectorStopped, WAIT));

        assertTrue(ConnectionLog.getLog().contains("Cannot open TUN"));
        // The filter keeps only this test's account, because the server object is static and also
        // holds the reports of earlier tests.
        List<Map<String, String>> errors = server.recorded("connection-error").stream()
                .filter(r -> r.get("username").equals(username())).collect(Collectors.toList());
        // Three reports, one for each try; after the third, the connector gives up and stops.
        assertEquals(3, errors.size());
        assertEquals("nl1", errors.get(0).get("serverId"));
        assertEquals("tcp", errors.get(0).get("proto"));
        assertEquals("openvpn", errors.get(0).get("type"));
        assertEquals("1194", errors.get(0).get("port"));
    }

    @Test
    public void aRefusedPresharedConfigEndsTheAntiDpiAttempt() {
        Preferences.putBoolean("net.jalrono.use_antidpi", true);
        // With anti-DPI on, each try first requests the preshared config; the next three such
        // requests get 500, so all three tries fail and each is reported.
        server.refuseNext("preshared-config", 500, 500, 500);
        startHome().performClick();
        assertTrue(host.runUntil(this::connectorStopped, WAIT));
        assertEquals(3, server.recorded("connection-error").stream()
                .filter(r -> r.get("username").equals(username())).count());
    }

    @Test
    public void openvpnEndingByItselfDropsTheConnectionAndTheConnectorReconnects() {
        startHome().performClick();
        assertTrue(waitFor(State.CONNECTED));
        // The pid tells the restarted process apart from the killed one. destroy() ends openvpn
        // without the app asking, and the wait then needs CONNECTED again with exactly one, newer
        // process.
        long first = openvpn().get(0).pid();
        openvpn().get(0).destroy();
        assertTrue(host.runUntil(() -> state() == State.CONNECTED && openvpn().size() == 1
                && openvpn().get(0).pid() != first, WAIT));
    }

    @Test
    public void tunErrorShowsTheTunErrorScreen() {
        // establish() throws, so the app shows TunErrorActivity with the exception's message and
        // still has to stop the connector.
        ShadowVpnServiceBuilder.setEstablishError(new IllegalStateException("no tun device"));
        startHome().performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof TunErrorActivity, WAIT));
        TextView message = host.top().findViewById(R.id.textExceptionMessage);
        assertTrue(message.getText().toString().contains("no tun device"));
        assertTrue(host.runUntil(this::connectorStopped, WAIT));
    }

    @Test
    public void deniedVpnConsentStopsTheConnectorWithoutStartingOpenvpn() {
        // Refused consent: the connection-start request still reaches the server, but openvpn
        // never runs, no config is written, and VpnService.prepare stays non-null because consent
        // was never granted.
        host.setVpnConsentAnswer(Activity.RESULT_CANCELED);
        startHome().performClick();
        assertTrue(host.runUntil(() -> server.recorded("connection-start").stream()
                .anyMatch(r -> r.get("username").equals(username())), WAIT));
        assertTrue(host.runUntil(this::connectorStopped, WAIT));
        assertNotNull(VpnService.prepare(app));
        assertFalse(new File(OpenVpnProtocol.getOpenVPNConfigPath(app)).exists());
    }
}
