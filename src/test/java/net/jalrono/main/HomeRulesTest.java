/*
 * Checks the home screen's time and retry rules. It covers the time formatting helpers, the switch
 * to days once a day or more is left, repeated limits and IP requests after refusals, and losing
 * the add-hour button when the server refuses an hour. Each screen test starts home, changes the
 * account on the server, taps a view so the screen reloads, then waits for the result.
 */
package net.jalrono.main;

import android.view.View;
import android.widget.TextView;

import net.jalrono.App;
import net.jalrono.AppTestBase;
import net.jalrono.R;
import net.jalrono.base.utils.Time;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HomeRulesTest extends AppTestBase {

    private String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        View view = host.top().findViewById(id);
        return view.isShown();
    }

    /**
     * Waits until the add-hour button is visible and returns the signed-in username, so tests can
     * change that account on the server.
     */
    private String startHome() {
        startHome(() -> shows(R.id.addHourButton));
        return App.getAuthManager().getUsername();
    }

    @Test
    public void timeIsShownAsHoursUnderADayAndAsDaysFromOneDay() {
        assertEquals("00:00:59", Time.secondsToHHMMSS(59));
        // Under a day the format is HH:MM:SS, e.g. 3661 = 1 h, 1 min, 1 s gives 01:01:01.
        assertEquals("01:01:01", Time.secondsToHHMMSS(3661));
        assertEquals("23:59:59", Time.secondsToHHMMSS(86399));
        assertEquals("1 day", Time.secondsToDays(app, 86400));
        // Days round down: 2 * 86400 - 1 seconds still reads "1 day".
        assertEquals("1 day", Time.secondsToDays(app, 2 * 86400 - 1));
        assertEquals("3 days", Time.secondsToDays(app, 3 * 86400));
        assertEquals("12 days", Time.secondsToDays(app, 12 * 86400));
    }

    @Test
    public void aDayOrMoreIsShownInDaysWithoutTheHourButton() {
        String user = startHome();
        server.setSeconds(user, 2 * 86400 + 600);
        // Tapping the time makes the screen fetch limits again; 2 * 86400 + 600 seconds then reads
        // "2 days".
        host.top().findViewById(R.id.timeTextView).performClick();
        assertTrue(host.runUntil(() -> shows(R.id.timeTextView) && text(R.id.timeTextView).equals("2 days"), 20000));
        assertFalse(shows(R.id.addHourLayout));
    }

    @Test
    public void refusedLimitsAndIpAreAskedForAgainUntilTheHomeScreenShowsThem() {
        startHome();
        server.refuseNext("limits", 500, 500);
        server.refuseNext("ip", 500, 500);
        host.top().findViewById(R.id.timeTextView).performClick();
        host.top().findViewById(R.id.locationLayout).performClick();
        // While the refused requests are retried, both progress bars show; the values must appear
        // within 30 seconds.
        assertTrue(host.runUntil(() -> shows(R.id.timeProgressBar) && shows(R.id.locationProgressBar), 5000));
        assertTrue(host.runUntil(() -> shows(R.id.timeTextView) && shows(R.id.ipTextView), 30000));
        assertEquals("IP: 127.0.0.1", text(R.id.ipTextView));
    }

    @Test
    public void aRefusedHourShowsTheTimeAgainAndTheFreeAppLink() {
        String user = startHome();
        // The hours were used up elsewhere: get-hour is refused.
        server.setHours(user, 0);
        // The refused hour brings the time back and offers the free app link in place of the
        // add-hour button.
        host.top().findViewById(R.id.addHourButton).performClick();
        assertTrue(host.runUntil(() -> shows(R.id.timeTextView) && shows(R.id.jalronoFreeButton), 20000));
        assertFalse(shows(R.id.addHourButton));
    }
}
