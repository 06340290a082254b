/*
 * Opens the connection log, connects, and waits until the list's row count matches ConnectionLog's
 * items. It then checks that a new last item appeared on screen and that the list background is
 * dark. Copying must put the whole log on the clipboard, device line first and newest item last.
 * The connection is stopped before the test ends.
 */
package net.jalrono.settings;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;

import net.jalrono.AppTestBase;
import net.jalrono.R;
import net.jalrono.connection.ConnectionManager;
import net.jalrono.connection.activities.LogActivity;
import net.jalrono.connection.models.LogItem;
import net.jalrono.connection.utils.ConnectionLog;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LogTest extends AppTestBase {

    @Test
    public void logShowsAConnectsLinesAsTheyComeAndCopiesThem() {
        SettingsTest.openSettings(this, host).findPreference("net.jalrono.connection_log").performClick();
        host.step();
        LogActivity log = (LogActivity) host.top();
        RecyclerView list = log.findViewById(R.id.recyclerView);
        // peekLast gives null for an empty log. The identity check later shows that a new item
        // arrived either way.
        LogItem before = ConnectionLog.getLogItems().peekLast();

        Screens.connect(host, ConnectionManager.State.CONNECTED);
        // The adapter catches up with the log asynchronously, so its count is polled against the
        // log's size.
        assertTrue(host.runUntil(() -> list.getAdapter().getItemCount() == ConnectionLog.getLogItems().size(), 5000));
        LinkedList<LogItem> items = ConnectionLog.getLogItems();
        assertTrue(items.getLast() != before);
        host.run(100); // the list scrolls to its last row
        assertTrue(host.screenText().contains(items.getLast().toString()));
        // the lines are light (white at 70%, yellow, red), so the list under them is dark
        assertTrue(Color.luminance(((ColorDrawable) list.getBackground()).getColor()) < 0.1f);

        shadowOf(log).clickMenuItem(R.id.menuCopy);
        // The toast is checked right after the click, so the copy happens in the click itself.
        assertEquals(app.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast());
        String copied = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.split("\n")[0].contains(" | Running on ")); // the device comes first
        assertTrue(copied.contains("N E W  S E S S I O N"));
        // Every line, the last included, ends with a newline.
        assertTrue(copied.endsWith(items.getLast() + "\n"));
        // Returns the connection to DISCONNECTED before the test ends.
        Screens.disconnect(host);
    }
}
