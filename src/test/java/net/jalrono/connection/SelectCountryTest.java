/*
 * Drives the country list of MainActivity through its views. Each test waits for the countries,
 * the IP line and the limits, opens drawer page 2, and reads the laid-out rows of its
 * RecyclerView. The tests check both sort orders, the P2P warning, choosing a server, and the
 * locked state once time runs out. connect() returns what the app sent in this account's last
 * connection-start, so each test confirms that the choice reached the server.
 */
package net.jalrono.connection;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import net.jalrono.App;
import net.jalrono.AppTestBase;
import net.jalrono.R;
import net.jalrono.connection.models.Country;
import net.jalrono.main.activities.MainActivity;
import net.jalrono.payment.fragments.SubscriptionsFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Tall enough for every row of the list to be laid out.
@Config(qualifiers = "w360dp-h800dp")
public class SelectCountryTest extends AppTestBase {
    /**
     * The home activity returned by startHome; all view lookups and drawer navigation go through
     * it.
     */
    private MainActivity main;

    private void startHome() {
        // The limits are in too, so that a later refresh is not swallowed by the first request.
        main = startHome(() -> App.getConnectionManager().getCountries() != null && host.screenText().contains("IP: ")
                && !App.getConnectionManager().isLimitsUpdating());
    }

    private void open(int drawerItem) {
        // navigate switches the drawer page, and one host step lets the switch take effect before
        // rows are read.
        main.navigate(drawerItem);
        host.step();
    }

    /** The list's rows: the country names, and "locked" for the locked countries' header. */
    private List<String> rows() {
        RecyclerView list = main.findViewById(R.id.recyclerView);
        List<String> rows = new ArrayList<>();
        // getChildCount counts only the rows laid out on screen, not every item of the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.nameTextView);
            rows.add(name == null ? "locked" : name.getText().toString());
        }
        return rows;
    }

    private View row(String name) {
        // The index among laid-out rows includes the locked header, so it lines up with the child
        // positions.
        return ((RecyclerView) main.findViewById(R.id.recyclerView)).getChildAt(rows().indexOf(name));
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void chooseInDialog(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        host.step();
    }

    /** The last connection-start the app sent: serverId, isAutoSelectedCountry, autoServerId. */
    private String connect() {
        // The button may still be disabled, so the test waits first, then waits for this user's
        // connection-start.
        assertTrue(host.runUntil(() -> main.findViewById(R.id.connectButton).isEnabled(), 30000));
        main.findViewById(R.id.connectButton).performClick();
        String user = App.getAuthManager().getUsername();
        assertTrue(host.runUntil(() -> server.recorded("connection-start").stream()
                .anyMatch(start -> start.get("username").equals(user)), 20000));
        // Keeps only the last of this user's records through reduce. For serverId de2,
        // isAutoSelectedCountry false and autoServerId de1, it returns "de2 false de1".
        return server.recorded("connection-start").stream().filter(start -> start.get("username").equals(user))
                .map(start -> start.get("serverId") + " " + start.get("isAutoSelectedCountry") + " " + start.get("autoServerId"))
                .reduce((first, last) -> last).get();
    }

    @Test
    public void listsTheCountriesSortsThemBothWaysAndConnectsToTheChosenOne() {
        startHome();
        open(2);
        // The default order is by priority: Automatic, the unlocked countries, the locked header,
        // then the locked countries.
        assertEquals(Arrays.asList("Automatic", "Netherlands", "Germany", "United States", "locked", "Japan", "United Kingdom"), rows());

        shadowOf(main).clickMenuItem(R.id.menuSort);
        // Entry 1 of the sort dialog sorts by name.
        chooseInDialog(1);
        List<String> byName = Arrays.asList("Automatic", "Germany", "Netherlands", "United States", "locked", "Japan", "United Kingdom");
        assertEquals(byName, rows());
        // Leaving the page and coming back checks that the chosen sort order is kept.
        open(0);
        open(2);
        assertEquals(byName, rows());

        // Germany's row carries a P2P button whose dialog shows the
        // p2p_not_allowed_for_this_country text.
        row("Germany").findViewById(R.id.buttonP2PNotAllowed).performClick();
        TextView warning = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.p2p_not_allowed_for_this_country), warning.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        row("Germany").performClick();
        host.step();
        assertEquals("Germany", text(R.id.selectedCountryTextView));
        // Tapping the row picks the country, so its best server de1 is both the serverId and the
        // autoServerId.
        assertEquals("de1 false de1", connect());
    }

    @Test
    public void aServerChosenInTheDialogIsConnectedWithTheBestServerAsAuto() {
        startHome();
        open(2);
        // A long press opens the servers too, and chooses nothing by itself.
        View germany = row("Germany");
        // A long press made by hand: the touch goes down, the looper runs past the long-press
        // timeout, then the touch goes up.
        germany.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        host.run(ViewConfiguration.getLongPressTimeout() + 500);
        germany.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        host.step();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The dialog is open but the selection is still AUTO, since a long press only opens the
        // servers.
        assertEquals(Country.AUTO.code, App.getConnectionManager().getSelectedCountry().code);
        ShadowDialog.getLatestDialog().dismiss();

        row("Germany").findViewById(R.id.buttonServer).performClick();
        // Entry 2 of the server dialog picks Frankfurt 2, as the labels below confirm.
        chooseInDialog(2);
        assertEquals("Germany", text(R.id.selectedCountryTextView));
        assertEquals("Frankfurt 2", text(R.id.selectedServerTextView));
        // The chosen server goes as serverId while the country's best server, de1, is still sent
        // as autoServerId.
        assertEquals("de2 false de1", connect());
    }

    @Test
    public void whenTheTimeRunsOutEveryCountryIsLockedAndTheChoiceGoesBackToAuto() {
        startHome();
        open(2);
        row("Germany").performClick();
        host.step();
        // Some seconds to spare: the limits' answer must still hold time for the countdown to run out,
        // also when the request is slow.
        server.setSeconds(App.getAuthManager().getUsername(), 5);
        main.findViewById(R.id.timeTextView).performClick();
        // Waits until the purchase button shows and the selection has fallen back to Automatic,
        // with the country layout visible.
        assertTrue(host.runUntil(() -> main.findViewById(R.id.purchaseButton).isShown()
                && text(R.id.selectedCountryTextView).equals("Automatic") && main.findViewById(R.id.selectedCountryLayout).isShown(), 20000));
        assertFalse(main.findViewById(R.id.selectedServerTextView).isShown());
        assertEquals(app.getString(R.string.time_is_out), text(R.id.timeHeaderTextView));
        assertFalse(main.findViewById(R.id.connectButton).isEnabled());

        open(2);
        // With no time left, every country is locked: the header follows Automatic and all
        // countries come after it by name.
        assertEquals(Arrays.asList("Automatic", "locked", "Germany", "Japan", "Netherlands", "United Kingdom", "United States"), rows());
        assertFalse(row("Netherlands").isEnabled());
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // Child 1 is the locked header, and its purchase button opens SubscriptionsFragment;
        // executePendingTransactions commits the fragment change before the check.
        list.getChildAt(1).findViewById(R.id.purchaseButton).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.contentPlaceholder) instanceof SubscriptionsFragment);
    }
}
