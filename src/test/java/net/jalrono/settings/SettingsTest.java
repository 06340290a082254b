/*
 * openSettings, which the other settings tests share, waits on the home screen until a connection
 * can be made, opens the drawer's item 5 and returns the SettingsFragment. The test toggles three
 * preferences while disconnected and checks that no warning appears. It then picks the second
 * auto-connect choice, fakes a network change and checks the generated OpenVPN config. Toggling a
 * preference while connected must warn, and the server must record a disable-dns-filter call for
 * the user.
 */
package net.jalrono.settings;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;

import net.jalrono.App;
import net.jalrono.AppTestBase;
import net.jalrono.R;
import net.jalrono.connection.OpenVpnProtocol;
import net.jalrono.settings.activities.SettingsActivity;
import net.jalrono.settings.fragments.SettingsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends AppTestBase {

    /** Starts the app and opens the settings from the drawer. */
    static SettingsFragment openSettings(AppTestBase test, net.jalrono.host.Host host) {
        // Screens::canConnect holds once the connection manager reports that connecting is
        // available.
        test.startHome(Screens::canConnect).navigate(5);
        host.step();
        return (SettingsFragment) ((SettingsActivity) host.top()).getSupportFragmentManager()
                .findFragmentById(R.id.settingsFragment);
    }

    @Test
    public void preferencesChangeTheNextConnectAndWarnWhileConnected() {
        SettingsFragment settings = openSettings(this, host);
        String warning = app.getString(R.string.setting_will_be_applied);
        // Each click flips one switch while nothing is connected.
        settings.findPreference("net.jalrono.use_udp").performClick();
        settings.findPreference("net.jalrono.use_antidpi").performClick();
        settings.findPreference("net.jalrono.enable_malware_protection").performClick();
        host.step();
        assertNull(Screens.dialog(warning)); // nothing to reconnect yet

        ListPreference autoConnect = (ListPreference) settings.findPreference("net.jalrono.auto_connect");
        autoConnect.performClick();
        host.step();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        host.step();
        assertEquals(app.getResources().getStringArray(R.array.list_auto_connect)[1], autoConnect.getSummary());

        // The network comes up: auto-connect on any network connects, over UDP with anti-DPI, and
        // on the VPN the malware filter is turned off.
        String username = App.getAuthManager().getUsername();
        // The server's VPN flag is reset in finally, so a failed assertion cannot leave it set.
        server.setVpn(true);
        try {
            ShadowVpnService.setPrepareResult(null); // the user allowed the app's VPN before
            // The connectivity broadcast is what lets the chosen auto-connect start a connection.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            File config = new File(OpenVpnProtocol.getOpenVPNConfigPath(app));
            // The config is polled because it is written asynchronously during the connect.
            assertTrue(host.runUntil(() -> Screens.read(config).contains("secret "), 20000));
            // Shows that the UDP preference changed earlier reached this connect.
            assertTrue(Screens.read(config).contains("proto udp"));

            // The same toggle while connected must now show the warning.
            settings.findPreference("net.jalrono.use_udp").performClick();
            host.step();
            assertNotNull(Screens.dialog(warning));
            // Only calls carrying this user's username count.
            assertTrue(host.runUntil(() -> server.recorded("disable-dns-filter").stream()
                    .anyMatch(call -> username.equals(call.get("username"))), 20000));
        } finally {
            server.setVpn(false);
        }
        Screens.disconnect(host);
    }
}
