package net.jalrono.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;

import net.jalrono.App;
import net.jalrono.R;
import net.jalrono.connection.ConnectionModels;
import net.jalrono.main.views.ToolbarProgressbar;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base layout with a toolbar and a connection progress bar. Subclass layouts go into R.id.root
 * inside it.
 */
public class BaseToolbarActivity extends ToolbarParentActivity {
    private ToolbarProgressbar progressBar;
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Calls the inherited setContentView, since the override below needs R.id.root, which
        // exists only after this base layout is set.
        super.setContentView(R.layout.activity_base_toolbar);

        progressBar = (ToolbarProgressbar) findViewById(R.id.toolbarProgressbar);
        toolbar = progressBar.getToolbar();

        setSupportActionBar(toolbar);
        f().a(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionModels.ProgressEvent event) {
        progressBar.setProgress(event.current, event.total);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionModels.StateEvent event) {
        progressBar.setConnectionState(event.state);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // Only the home button is handled. Other items return false without reaching super.
        if (id == android.R.id.home) {
            finish();
            handled = true;
        }
        return handled;
    }

    @Override
    protected void onResume() {
        // Reads the current state directly, so the bar is correct even if no event arrives after
        // resume.
        super.onResume();
        ConnectionModels connectionModels = App.getConnectionModels();
        progressBar.setConnectionState(connectionModels.getState());
        progressBar.setProgress(connectionModels.getProgressCurrent(), connectionModels.getProgressTotal());
    }

    @Override
    public void setContentView(int layoutResID) {
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.root));
    }
}
