/*
 * Robolectric tests of connections that succeed. From the home screen they use the connect button
 * or a country change, then check the toolbar, the notification, the OpenVPN config the app wrote,
 * the openvpn child process and the TUN values captured by ShadowVpnServiceBuilder. States records
 * each ConnectionStateChangedEvent in order, so a test can check the exact sequence of
 * transitions.
 */
package net.jalrono.connection;

import android.app.NotificationManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import net.jalrono.App;
import net.jalrono.R;
import net.jalrono.base.activities.NotificationActivity;
import net.jalrono.base.utils.EventBus;
import net.jalrono.connection.ConnectionManager.State;
import net.jalrono.connection.models.Country;
import net.jalrono.host.shadows.ShadowVpnServiceBuilder;
import net.jalrono.settings.Preferences;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConnectTest extends ConnectionTestBase {

    /**
     * Subscribes with the bus's default thread mode, so events arrive on the thread that posted
     * them; the copy-on-write list lets the test thread read while another thread appends.
     */
    public static class States {
        final List<State> seen = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onEvent(ConnectionManager.ConnectionStateChangedEvent event) {
            seen.add(event.state);
        }
    }

    @Test
    public void connectButtonConnectsAndDisconnectsTheVpn() throws Exception {
        Button button = startHome();
        View progress = host.top().findViewById(R.id.connectionProgressBar);
        Toolbar toolbar = host.top().findViewById(R.id.toolbar);
        button.performClick();
        // Both conditions must hold at the same step: the progress bar shows while the state is
        // CONNECTING and is hidden again once it is CONNECTED, as asserted below.
        assertTrue(host.runUntil(() -> state() == State.CONNECTING && progress.getVisibility() == View.VISIBLE, WAIT));
        assertTrue(waitFor(State.CONNECTED));
        assertEquals(app.getString(R.string.disconnect), button.getText().toString());
        assertEquals(app.getString(R.string.connected), toolbar.getSubtitle().toString());
        assertEquals(View.GONE, progress.getVisibility());

        // The stand-in runs the config the app wrote: the best server, the account's certificate.
        String session = App.getConnectionManager().getConnectionContext().session;
        // The session string ends with the chosen server's name and host, and the ongoing
        // notification shows that same string as its text.
        assertTrue(session.endsWith("Amsterdam 1 127.0.0.11"));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(session, shadowOf(notifications).getNotification(1943).extras.getString("android.text"));
        String config = config();
        // The newlines on both sides make the match cover the whole remote line, so a longer host
        // or port would not pass. The pkcs12 line shows that the certificate is used.
        assertTrue(config, config.contains("\nremote 127.0.0.11 1194\n") && config.contains("\npkcs12 "));
        assertEquals(1, openvpn().size());
        // Exactly one process, started with --config and the config path and no other arguments.
        assertEquals(Arrays.asList("--config", OpenVpnProtocol.getOpenVPNConfigPath(app)),
                Arrays.asList(openvpn().get(0).info().arguments().get()));

        // The TUN is built from what openvpn asked with NEED-OK (IFCONFIG, ROUTE, DNSSERVER, OPENTUN).
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.last();
        // The TUN carries the same session name, and its configure intent opens
        // NotificationActivity, which brings the app forward.
        assertEquals(session, tun.getSession());
        assertEquals(1500, tun.getMtu());
        assertEquals(Arrays.asList("10.8.0.2/24"), tun.getAddresses());
        assertEquals(Arrays.asList("0.0.0.0/0"), tun.getRoutes());
        assertEquals(Arrays.asList("172.16.255.1"), tun.getDnsServers());
        assertEquals(NotificationActivity.class.getName(),
                shadowOf(tun.getConfigureIntent()).getSavedIntent().getComponent().getClassName());

        // The second tap disconnects. The process is awaited on its own, because DISCONNECTED
        // alone does not show that openvpn has exited.
        button.performClick();
        assertTrue(waitFor(State.DISCONNECTED));
        assertTrue(host.runUntil(() -> openvpn().isEmpty(), WAIT));
        assertEquals(app.getString(R.string.connect), button.getText().toString());
        assertEquals(null, host.service(ConnectorService.class));
    }

    @Test
    public void antiDpiConnectsWithThePresharedStaticKey() throws Exception {
        // The preference is read when connecting, so it must be set before the tap; the tunnel
        // then uses a static key file instead of a certificate.
        Preferences.putBoolean("net.jalrono.use_antidpi", true);
        startHome().performClick();
        assertTrue(waitFor(State.CONNECTED));

        String key = new String(Files.readAllBytes(Paths.get(OpenVpnProtocol.getPresharedKeyPath(app))));
        assertTrue(key, key.contains("-----BEGIN OpenVPN Static key V1-----"));
        String config = config();
        // The secret line points at the written key file, a route line sends all traffic through
        // the tunnel, and no pkcs12 line may appear.
        assertTrue(config, config.contains("\nsecret " + OpenVpnProtocol.getPresharedKeyPath(app) + "\n")
                && config.contains("\nroute 0.0.0.0 0.0.0.0\n") && !config.contains("pkcs12"));
        // Takes the rest of the first ifconfig line: for the line "ifconfig A B" it yields "A B",
        // and the expected TUN address is then A/30.
        String ifconfig = config.split("\nifconfig ")[1].split("\n")[0];
        // A point-to-point pair (local, remote) from the static-key config gives a /30 (net30).
        assertEquals(Arrays.asList(ifconfig.split(" ")[0] + "/30"), ShadowVpnServiceBuilder.last().getAddresses());
    }

    @Test
    public void choosingAnotherCountryWhileConnectedReconnectsToIt() throws Exception {
        startHome().performClick();
        assertTrue(waitFor(State.CONNECTED));
        // Registered only after CONNECTED, so seen holds just the transitions caused by the
        // country change.
        States states = new States();
        EventBus.register(states);
        Country germany = null;
        // Scans the manager's countries for the code DE; if the code appears twice, the last match
        // wins.
        for (Country country : App.getConnectionManager().getCountries()) {
            if (country.code.equals("DE")) {
                germany = country;
            }
        }
        App.getConnectionManager().selectCountry(germany);
        assertTrue(host.runUntil(() -> states.seen.contains(State.CONNECTED), WAIT));
        // Exactly three states in this order shows a reconnect through DISCONNECTING, with no
        // extra or repeated state.
        assertEquals(Arrays.asList(State.DISCONNECTING, State.CONNECTING, State.CONNECTED), states.seen);
        assertTrue(config().contains("\nremote 127.0.0.21 1194\n"));
        // The old process must be gone as well, leaving a single openvpn.
        assertTrue(host.runUntil(() -> openvpn().size() == 1, WAIT));
    }
}
