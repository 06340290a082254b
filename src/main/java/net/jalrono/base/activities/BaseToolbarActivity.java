/*
 * Wraps every subclass screen in a shared layout that holds a toolbar with a connection progress
 * bar. onCreate installs the base layout and makes its toolbar the action bar, and the overridden
 * setContentView then inflates each subclass layout into the root container inside it. While
 * resumed, the activity is registered on the event bus. It fills the bar from the connection
 * manager's current state and then follows connection state and progress events.
 */
package net.jalrono.base.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;

import net.jalrono.App;
import net.jalrono.R;
import net.jalrono.base.utils.EventBus;
import net.jalrono.connection.ConnectionManager;
import net.jalrono.main.views.ToolbarProgressbar;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseToolbarActivity extends AppCompatActivity {
    private ToolbarProgressbar progressBar;
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Calls the superclass directly because the override below only inflates into R.id.root,
        // which exists only once this base layout is set.
        super.setContentView(R.layout.activity_base_toolbar);

        progressBar = findViewById(R.id.toolbarProgressbar);
        toolbar = progressBar.getToolbar();

        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar installed on the line above, so every subclass
        // screen shows the up arrow.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionManager.ConnectionProgressChangedEvent event) {
        progressBar.updateConnectionProgress(event.percent, event.additionalState);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionManager.ConnectionStateChangedEvent event) {
        progressBar.updateConnectionState(event.state);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is consumed, by finishing; any other item returns false without
        // reaching super.
        boolean handled = false;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            handled = true;
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.register(this);
        ConnectionManager connectionManager = App.getConnectionManager();
        // Events sent while paused were not received, so the bar is brought up to date from the
        // manager before new events arrive.
        progressBar.updateConnectionState(connectionManager.getState());
        progressBar.updateConnectionProgress(connectionManager.getConnectionProgressPercent(), connectionManager.getAdditionalState());
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.unregister(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Subclass layouts become children of the root view rather than replacing the toolbar
        // layout, so subclasses must call super.onCreate before their own setContentView.
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.root));
    }
}
