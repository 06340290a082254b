/*
 * Shows the connection log as a list and keeps it current. Each resume reloads a full snapshot
 * from ConnectionLog through update(), and the two event handlers then apply single additions and
 * removals to the same LogAdapter. The menu copies the full log text to the clipboard. onCreate
 * must run before update() or either handler, because it creates the adapter and the RecyclerView
 * reference they use.
 */
package net.jalrono.connection.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.LinkedList;

import net.jalrono.R;
import net.jalrono.base.activities.BaseToolbarActivity;
import net.jalrono.base.utils.Clipboard;
import net.jalrono.connection.adapters.LogAdapter;
import net.jalrono.connection.models.LogItem;
import net.jalrono.connection.utils.ConnectionLog;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LogActivity extends BaseToolbarActivity {
    private LogAdapter adapter;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        recyclerView = findViewById(R.id.recyclerView);
        adapter = new LogAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // With no item animator, rows added or removed by the event handlers appear and vanish at
        // once instead of animating.
        recyclerView.setItemAnimator(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up entries logged while the screen was not in the
        // foreground.
        update();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.log, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuCopy:
                // The copied text comes from ConnectionLog.getLog(), not from the adapter's rows.
                // A false result from Clipboard.setText shows a longer failure toast.
                if (Clipboard.setText(this, getString(R.string.connection_log), ConnectionLog.getLog())) {
                    Toast.makeText(this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.failed_to_copy_to_clipboard, Toast.LENGTH_LONG).show();
                }
                return true;
            default:
                // Items other than the copy action are left to the base class.
                return super.onOptionsItemSelected(item);
        }
    }

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, LogActivity.class));
    }

    private void update() {
        LinkedList<LogItem> items = ConnectionLog.getLogItems();
        adapter.setItems(items);
        // Jumps to the newest entry at the end. With 5 items this is index 4; an empty log gives
        // -1.
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionLog.LogItemRemovedEvent event) {
        // LogAdapter ignores an item it does not hold.
        adapter.removeItem(event.logItem);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionLog.LogItemAddedEvent event) {
        // Appends at the end and then scrolls, so the newest entry stays in view.
        adapter.addItem(event.logItem);
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
    }
}
