/*
 * Shows the connection log as a list that keeps the newest entry in view. Each resume reloads
 * every entry from ConnectionLog and scrolls to the end. Between resumes, events delivered on the
 * main thread keep the list current: LogEntryAddedEvent appends one entry and scrolls, and
 * LogSnapshotEvent swaps in a whole new list. The Copy menu item puts ConnectionLog's full text on
 * the clipboard and reports the outcome in a toast.
 */
package net.jalrono.connection.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import net.jalrono.R;
import net.jalrono.connection.adapter.LogAdapter;
import net.jalrono.connection.log.ConnectionLog;
import net.jalrono.ui.BaseToolbarActivity;
import net.jalrono.utils.ClipboardUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LogActivity extends BaseToolbarActivity {

    private RecyclerView recyclerView;
    private LogAdapter adapter;

    public static void start(Context context) {
        context.startActivity(new Intent(context, LogActivity.class));
    }

    /**
     * Replaces the whole list with ConnectionLog's entries, then scrolls to the last index.
     * With no entries that index is -1.
     */
    private void refreshLog() {
        adapter.setEntries(ConnectionLog.getEntries());
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        recyclerView = findViewById(R.id.recyclerView);
        adapter = new LogAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // With no item animator, single appends and whole-list swaps appear at once, without
        // animation.
        recyclerView.setItemAnimator(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.log, menu);
        return true;
    }

    /**
     * Adds the one new entry instead of reloading everything, then scrolls so that entry is
     * visible.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final ConnectionLog.LogEntryAddedEvent event) {
        adapter.addEntry(event.entry);
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
    }

    /**
     * Unlike refreshLog, this replaces the entries but does not scroll, so the view keeps its
     * current position.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final ConnectionLog.LogSnapshotEvent event) {
        adapter.setEntries(event.entries);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Copy item is handled here. Any other item goes to the base class, and its
        // answer is returned.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.menuCopy:
                // The whole log text is copied under the connection_log label. Failure gets a
                // longer toast than success.
                if (ClipboardUtils.copyToClipboard(this, getString(R.string.connection_log),
                        ConnectionLog.getText())) {
                    Toast.makeText(this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.failed_to_copy_to_clipboard, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume brings in entries that were added while the screen was paused.
        refreshLog();
    }

}
