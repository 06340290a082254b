/*
 * Checks when the rate-our-app dialog appears on the main screen. It depends on an active
 * connection, the stored count of successful connects and the days since the stored first-launch
 * time. The test also checks that answers can end the prompt. startWith writes the two
 * preferences, relaunches MainActivity and returns the dialog found by its title, or null. 3
 * connects and 7 days show it, while 2 connects, 6 days, no stored time or no connection do not.
 */
package net.jalrono.main;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import net.jalrono.AppTestBase;
import net.jalrono.R;
import net.jalrono.connection.ConnectionManager;
import net.jalrono.main.activities.MainActivity;
import net.jalrono.settings.Preferences;
import net.jalrono.settings.Screens;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RatePromptTest extends AppTestBase {

    /** Sets the successful connects and the days since the stored time (-1: none stored), then starts the main screen. */
    private Dialog startWith(int connects, int days) {
        // The count and the timestamp are written before the launch so that the new MainActivity
        // reads them.
        Preferences.putInt("net.jalrono.success_connect_count", connects);
        Preferences.putLong("net.jalrono.first_launch_timestamp",
                days < 0 ? -1 : System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days));
        host.launch(new Intent(app, MainActivity.class));
        return Screens.dialog(app.getString(R.string.rate_our_app));
    }

    private void answer(Dialog prompt, int button) {
        Screens.tap(prompt.getWindow().getDecorView(), app.getString(button));
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the tap on through its handler
    }

    @Test
    public void ratePromptShowsOnlyWhenItsConditionsHold() {
        Preferences.putBoolean("net.jalrono.autoupdate", false);
        startHome(Screens::canConnect);
        assertNull(startWith(3, 8)); // not connected

        Screens.connect(host, ConnectionManager.State.CONNECTED);
        assertNull(startWith(2, 8));
        // With no stored time the launch stores the current time, as the next lines check, and
        // shows no prompt.
        assertNull(startWith(3, -1));
        long stored = Preferences.getLong("net.jalrono.first_launch_timestamp", -1);
        assertTrue(System.currentTimeMillis() - stored < 60000);
        assertNull(startWith(3, 6));

        answer(startWith(3, 7), R.string.later);
        // Later resets the connect count to 0, so the prompt needs new successful connects.
        assertEquals(0, Preferences.getInt("net.jalrono.success_connect_count", -1));
        answer(startWith(3, 7), R.string.no_thanks);
        // After later and then no thanks, a launch that meets the conditions shows nothing.
        assertNull(startWith(3, 7)); // twice at most
        Screens.disconnect(host);
    }

    @Test
    public void rateOpensTheAppInTheMarketAndEndsThePrompts() {
        Preferences.putBoolean("net.jalrono.autoupdate", false);
        startHome(Screens::canConnect);
        Screens.connect(host, ConnectionManager.State.CONNECTED);
        answer(startWith(3, 7), R.string.rate);
        assertEquals("market://details?id=net.jalrono", shadowOf(app).getNextStartedActivity().getDataString());
        // After rate the prompt stays off even though the conditions hold.
        assertNull(startWith(3, 7));
        Screens.disconnect(host);
    }
}
