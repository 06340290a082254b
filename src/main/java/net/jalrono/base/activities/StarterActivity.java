/*
 * Holds the user on a waiting screen until the network is up and the auth manager reports
 * authorization, then replaces itself with MainActivity. updateState is the single decision point;
 * it runs on every resume and on each auth or network event received while resumed. Without a
 * network it shows a wait message and a Wi-Fi settings button. With one, it starts authorization
 * or, once authorized, launches the main screen.
 */
package net.jalrono.base.activities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import net.jalrono.App;
import net.jalrono.R;
import net.jalrono.auth.AuthManager;
import net.jalrono.base.utils.EventBus;
import net.jalrono.base.utils.NetworkState;
import net.jalrono.main.activities.MainActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StarterActivity extends AppCompatActivity {

    private TextView messageView;
    private View settingsButton;
    /**
     * Keeps MainActivity from being launched twice when resume and events call updateState in
     * quick succession; cleared on pause.
     */
    private boolean mainLaunched;

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, StarterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static PendingIntent getActivityStartIntent(Context context) {
        Intent intent = new Intent(context, StarterActivity.class);
        // setFlags replaces any existing flags, leaving only NEW_TASK; FLAG_UPDATE_CURRENT makes
        // an existing matching PendingIntent with request code 0 take this intent's extras.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void updateState() {
        final boolean connected = NetworkState.isNetworkAvailable(this);
        messageView.setText(connected ? R.string.loading : R.string.wait_inet);
        settingsButton.setVisibility(connected ? View.GONE : View.VISIBLE);

        if (connected) {
            if (!App.getAuthManager().isAuthorized()) {
                // A later AuthorizedEvent re-runs updateState to continue from here.
                App.getAuthManager().authorize();
            } else if (!mainLaunched) {
                // Set before finishing so a second updateState call arriving before onPause does
                // not start the main screen again.
                mainLaunched = true;
                finish();
                MainActivity.startActivity(this);
                overridePendingTransition(0, 0);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked);

        messageView = findViewById(R.id.messageTextView);
        settingsButton = findViewById(R.id.networkSettingsButton);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AuthManager.AuthorizedEvent event) {
        updateState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NetworkState.NetworkStateChangedEvent event) {
        updateState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.unregister(this);
        // Cleared so that, if the activity is paused without having finished, a later resume can
        // launch the main screen again.
        mainLaunched = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.register(this);
        // Picks up network and auth changes that happened while the activity was unregistered.
        updateState();
    }
}
