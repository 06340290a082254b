/*
 * Tests the port forwarding screen against the server's Account for the signed-in user. Its
 * forwardings map holds an assigned incoming port as the key and the entered port as the value.
 * open must run first, because it sets the activity and root that enter, expect and select use.
 * The tests cover add, edit, remove with confirmation, refresh after a change made outside the
 * screen, and the accepted port range.
 */
package net.jalrono.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import net.jalrono.App;
import net.jalrono.AppTestBase;
import net.jalrono.R;
import net.jalrono.settings.activities.ForwardingActivity;
import net.jalrono.stub.Account;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ForwardingTest extends AppTestBase {
    private ForwardingActivity activity;
    private View root;

    private Account open() {
        SettingsTest.openSettings(this, host).findPreference("net.jalrono.port_forwarding").performClick();
        host.step();
        activity = (ForwardingActivity) host.top();
        root = activity.getWindow().getDecorView();
        View list = activity.findViewById(R.id.swipeRefreshLayout);
        // Waits until the list container turns visible before any action is taken on it.
        assertTrue(host.runUntil(() -> list.getVisibility() == View.VISIBLE, 10000));
        // The returned Account is the server's live record, so later assertions see changes as the
        // server applies them.
        return server.account(App.getAuthManager().getUsername());
    }

    /** Types the port into the add (or edit) dialog and confirms it. */
    private void enter(String port) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txt)).setText(port);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Runs until the toast and the row with the port show (or the row is gone). */
    private void expect(int toast, String port, boolean shown) {
        assertTrue(host.runUntil(() -> app.getString(toast).equals(ShadowToast.getTextOfLatestToast())
                && shown == (Screens.find(root, port) != null), 10000));
        host.run(100); // the list lays out its rows
    }

    /** Taps the row with the port, then the item of the bar that opens over the toolbar. */
    private void select(String port, int item) {
        Screens.tap(root, port);
        // A short run lets the bar that opens over the toolbar lay out, so its item text can be
        // found.
        host.run(100);
        Screens.tap(root, app.getString(item));
    }

    @Test
    public void forwardingIsAddedEditedRemovedAndRefreshed() throws Exception {
        Account account = open();
        // The new item opens the port dialog that enter fills in.
        shadowOf(activity).clickMenuItem(R.id.menuNew);
        enter("8080");
        expect(R.string.new_port_forwarding_success, "8080", true);
        // The values are copied into a list so that the single forwarding can be compared with
        // equals.
        assertEquals(Collections.singletonList(8080), Arrays.asList(account.forwardings.values().toArray()));
        // The key is the incoming port the server assigned. It is kept to check that an edit keeps
        // it.
        String in = String.valueOf(account.forwardings.keySet().iterator().next());

        select("8080", R.string.edit);
        enter("8081");
        expect(R.string.edit_port_forwarding_success, "8081", true);
        // Editing changes only the value stored under the same assigned key.
        assertEquals(Integer.valueOf(8081), account.forwardings.get(Integer.valueOf(in)));

        select("8081", R.string.remove);
        // The warning names the forwarding as the assigned port, an arrow (U+2192) and the local
        // port.
        Dialog confirm = Screens.dialog(app.getString(R.string.remove_port_forwarding_warning, in + "\u21928081"));
        Screens.tap(confirm.getWindow().getDecorView(), app.getString(R.string.yes));
        expect(R.string.remove_port_forwarding_success, "8081", false);
        assertTrue(account.forwardings.isEmpty());

        // Added elsewhere, shown after a pull down.
        App.getApi().forwardingsAdd("9090").subscribe();
        assertTrue(host.runUntil(() -> !account.forwardings.isEmpty(), 10000));
        SwipeRefreshLayout list = activity.findViewById(R.id.swipeRefreshLayout);
        // The reflective read depends on the field keeping this name. Otherwise getDeclaredField
        // throws, failing the test through its throws clause.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener"); // what the pull gesture ends in
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list)).onRefresh();
        assertTrue(host.runUntil(() -> Screens.find(root, "9090") != null, 10000));
    }

    @Test
    public void portOutsideOneTo65535IsRefused() {
        Account account = open();
        // Zero, one past the top and a non-number must each be refused. One step is enough to
        // check the toast, so the refusal comes without waiting on the server.
        for (String port : new String[]{"0", "65536", "http"}) {
            shadowOf(activity).clickMenuItem(R.id.menuNew);
            enter(port);
            host.step();
            assertEquals(app.getString(R.string.port_out_of_range), ShadowToast.getTextOfLatestToast());
        }
        // Both bounds are accepted.
        for (String port : new String[]{"1", "65535"}) {
            shadowOf(activity).clickMenuItem(R.id.menuNew);
            enter(port);
            expect(R.string.new_port_forwarding_success, port, true);
            // The reset is needed because both additions show the same success toast, so expect
            // could otherwise match the previous one.
            ShadowToast.reset();
        }
        assertEquals(Arrays.asList(1, 65535), Arrays.asList(account.forwardings.values().toArray()));
    }
}
