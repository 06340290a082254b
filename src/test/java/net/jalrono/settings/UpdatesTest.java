/*
 * Tests the update check. The server offers a newer version, and the app shows OFFER on start and
 * when the settings' check is clicked. The tests cover each button of the offer, the stored skip,
 * the server answering that the latest is installed or refusing, turning automatic updates off,
 * and an answer that arrives after the settings closed.
 */
package net.jalrono.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.preference.Preference;

import net.jalrono.AppTestBase;
import net.jalrono.R;
import net.jalrono.main.activities.MainActivity;
import net.jalrono.settings.fragments.SettingsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdatesTest extends AppTestBase {
    /**
     * Screens.find compares whole texts, so this must equal the dialog message exactly.
     */
    private static final String OFFER = "Version 6.1.0 is available (you have 6.0.2). Would you like to update?";

    private Dialog offered() {
        // The dialog is fetched again after the wait, because runUntil only reports whether it
        // appeared.
        assertTrue(host.runUntil(() -> Screens.dialog(OFFER) != null, 10000));
        return Screens.dialog(OFFER);
    }

    /** Taps the dialog's button and returns the page it opened. */
    private String open(Dialog dialog, int button) {
        Screens.tap(dialog.getWindow().getDecorView(), app.getString(button));
        // Each button must dismiss the offer before its page opens.
        assertTrue(!dialog.isShowing());
        // As in AboutTest, the intent is read without a step, which would drain the queue.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void newerVersionIsOfferedOnStartAndFromSettingsUntilSkipped() {
        Preference check = SettingsTest.openSettings(this, host).findPreference("net.jalrono.check_for_updates");
        // This first offer comes from the app's start, not from the check preference.
        assertEquals("market://details?id=net.jalrono", open(offered(), R.string.update_with_google)); // on start

        check.performClick();
        // The checking toast shows at once on the click, before any answer arrives.
        assertEquals(app.getString(R.string.checking_for_updates), ShadowToast.getTextOfLatestToast());
        assertEquals("http://127.0.0.1/jalrono-6.1.0.apk", open(offered(), R.string.update_manually));

        check.performClick();
        Screens.tap(offered().getWindow().getDecorView(), app.getString(R.string.skip_this_version));
        // The stored code equals the one that the next test restores as the server's offer in its
        // finally, so the skip records the offered build.
        assertEquals(18200, Preferences.getInt("net.jalrono.skipped_version_code", -1));
        // A new start must now show no offer, which the one-second run gives time to appear if it
        // were going to.
        host.launch(new Intent(app, MainActivity.class));
        host.run(1000);
        assertNull(Screens.dialog(OFFER));
    }

    @Test
    public void checkTellsWhetherANewerVersionExistsOrFailedAndAutoUpdateOffSkipsTheStartCheck() {
        SettingsFragment settings = SettingsTest.openSettings(this, host);
        Preference check = settings.findPreference("net.jalrono.check_for_updates");
        // Dismissed dialogs fail isShowing, so the offers found later cannot be this one.
        offered().dismiss(); // the start's offer
        try {
            // With 18120 the check reports the latest version installed, and with 18121 below it
            // offers again, so the app's comparison falls between those two codes.
            server.setUpdatesVersionCode(18120);
            check.performClick();
            assertTrue(host.runUntil(() -> app.getString(R.string.latest_version_is_istalled)
                    .equals(ShadowToast.getTextOfLatestToast()), 10000));
            // A refused request must end in the unable-to-check toast.
            server.setUpdatesRefused(true);
            check.performClick();
            assertTrue(host.runUntil(() -> app.getString(R.string.unable_to_check_for_updates)
                    .equals(ShadowToast.getTextOfLatestToast()), 10000));
            server.setUpdatesRefused(false);
            server.setUpdatesVersionCode(18121);
            check.performClick();
            offered().dismiss();

            // Flipping the automatic update preference must stop the offer on the next start.
            settings.findPreference("net.jalrono.autoupdate").performClick();
            host.launch(new Intent(app, MainActivity.class));
            host.run(1000);
            assertNull(Screens.dialog(OFFER));
        } finally {
            // Both server settings are restored even if an assertion failed.
            server.setUpdatesRefused(false);
            server.setUpdatesVersionCode(18200);
        }
    }

    @Test
    public void answerArrivingAfterTheSettingsClosedIsDropped() {
        List<Throwable> errors = new ArrayList<>();
        // RxJava's global handler receives errors that no subscriber takes, and the test collects
        // them here.
        RxJavaPlugins.setErrorHandler(errors::add);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved so it can be put back after the check has been left waiting.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        try {
            Preference check = SettingsTest.openSettings(this, host).findPreference("net.jalrono.check_for_updates");
            shadowOf(connectivity).setActiveNetworkInfo(null); // the check waits for the network
            check.performClick();
            // Closing the settings while the check waits for the network leaves an answer still
            // pending.
            host.top().finish();
            host.step();
            assertTrue(host.top() instanceof MainActivity);

            // Restoring the network and announcing it lets the pending check go on after its
            // screen is gone.
            shadowOf(connectivity).setActiveNetworkInfo(network);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            host.run(2000);
            // Comparing with an empty list prints any collected errors when it fails.
            assertEquals(new ArrayList<>(), errors);
        } finally {
            // Clears the global handler so later tests do not report errors into this list.
            RxJavaPlugins.setErrorHandler(null);
        }
    }
}
