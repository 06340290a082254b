/*
 * Walks the home screen end to end against the test server. It checks the time left, the hour
 * counter, the location and the chosen server, then adds an hour. It then connects with VPN
 * permission already granted, reads the VPN address and the forwarded ports dialog, and switches
 * to another address. The finally block turns off the server's VPN mode, stops the connector
 * service and waits for DISCONNECTED, so later tests start disconnected even when an assertion
 * fails midway.
 */
package net.jalrono.main;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import net.jalrono.App;
import net.jalrono.AppTestBase;
import net.jalrono.R;
import net.jalrono.connection.ConnectionManager;
import net.jalrono.connection.ConnectorService;
import net.jalrono.main.activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HomeScreenTest extends AppTestBase {

    private String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        View view = host.top().findViewById(id);
        return view.isShown();
    }

    /**
     * Parses "HH:MM:SS" into seconds, e.g. "00:29:30" = 0 * 3600 + 29 * 60 + 30 = 1770.
     */
    private static int seconds(String hhmmss) {
        String[] parts = hhmmss.split(":");
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
    }

    @Test
    public void showsTimeAndIpAddsAnHourAndSwitchesTheDynamicIp() {
        startHome(() -> shows(R.id.timeTextView) && shows(R.id.ipTextView) && shows(R.id.selectedServerTextView));
        String user = App.getAuthManager().getUsername();
        int left = seconds(text(R.id.timeTextView));
        // The range 1701 to 1800 allows for time passing between the server's value and this read.
        assertTrue(left > 1700 && left <= 1800);
        // The label counts hours left; after one hour is used it reads "+1/2", and the server
        // account holds 2.
        assertEquals("+1/3", text(R.id.addHourButton));
        assertEquals("Germany, Berlin", text(R.id.locationCountryTextView));
        assertEquals("IP: 127.0.0.1", text(R.id.ipTextView));
        // Automatic: the best country (lowest priority) and its best server.
        assertEquals("Automatic", text(R.id.selectedCountryTextView));
        assertEquals("Netherlands, Amsterdam 1", text(R.id.selectedServerTextView));

        host.top().findViewById(R.id.addHourButton).performClick();
        assertTrue(host.runUntil(() -> shows(R.id.timeTextView) && text(R.id.addHourButton).equals("+1/2"), 20000));
        // The added hour must raise the time left by more than 3600 seconds over the first range.
        assertTrue(seconds(text(R.id.timeTextView)) > 3600 + 1700);
        assertEquals(2, server.account(user).hours);

        // With the VPN allowed before, connect sends connection-start for the best server; the stand-in
        // then has this account on the VPN: ip reports the server's address, offers the country's others
        // and the account's forwarded ports (one added as the settings screen does).
        App.getApi().forwardingsAdd("8080").blockingAwait();
        // A null prepare result makes VpnService.prepare report permission as already granted, so
        // no system dialog appears.
        ShadowVpnService.setPrepareResult(null);
        server.setVpn(true);
        try {
            assertTrue(host.runUntil(() -> host.top().findViewById(R.id.connectButton).isEnabled(), 30000));
            host.top().findViewById(R.id.connectButton).performClick();
            assertTrue(host.runUntil(() -> server.recorded("connection-start").stream()
                    .anyMatch(start -> start.get("username").equals(user) && start.get("serverId").equals("nl1")), 20000));
            // Tapping the location makes the screen request the IP information again, now while
            // connected.
            host.top().findViewById(R.id.locationLayout).performClick();
            assertTrue(host.runUntil(() -> host.top() instanceof MainActivity && shows(R.id.selectIpButton)
                    && text(R.id.ipTextView).equals("IP: 127.0.0.11"), 20000));
            assertEquals("Netherlands, Amsterdam", text(R.id.locationCountryTextView));
            assertTrue(host.runUntil(() -> shows(R.id.forwardingButton), 20000));
            host.top().findViewById(R.id.forwardingButton).performClick();
            // The first entry of the ports dialog has the form "ip: ..., in: ..., out: 8080"; the
            // in port is not fixed, so only its ends are checked.
            String port = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(0).toString();
            assertTrue(port, port.startsWith("ip: 127.0.0.11, in: ") && port.endsWith(", out: 8080"));
            ShadowDialog.getLatestDialog().dismiss();

            host.top().findViewById(R.id.selectIpButton).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
            assertTrue(host.runUntil(() -> shows(R.id.ipTextView) && text(R.id.ipTextView).equals("IP: 127.0.0.12"), 20000));
        } finally {
            server.setVpn(false);
            ConnectorService.stop(app);
            host.runUntil(() -> App.getConnectionManager().getState() == ConnectionManager.State.DISCONNECTED, 10000);
        }
    }
}
