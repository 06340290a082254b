/*
 * Displays the shared blocked layout with a Wi-Fi settings button. Its bus registration is tied to
 * onResume and onPause, so network events count only while it is in front.
 */
package net.jalrono.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import net.jalrono.R;
import net.jalrono.base.utils.EventBus;
import net.jalrono.base.utils.NetworkState;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shown while offline. It finishes on the first NetworkChange that reports connected, or on resume
 * when the network is already there.
 */
public class WaitNetworkActivity extends AppCompatActivity {
    private final View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the settings button is handled; other view ids fall through and do nothing.
            switch (view.getId()) {
                case R.id.networkSettingsButton:
                    WaitNetworkActivity.this.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    break;
            }
        }
    };

    public static void start(Context context) {
        Intent intent = new Intent(context, WaitNetworkActivity.class);
        // NEW_TASK allows this screen to be started from a context that is not an activity, such
        // as a service or the application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked);
        findViewById(R.id.networkSettingsButton).setOnClickListener(settingsClickListener);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NetworkState.NetworkStateChangedEvent event) {
        // Events reporting no network are ignored and the screen stays open.
        if (event.isAvailable) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.register(this);
        // A connection made while paused, e.g. in the Wi-Fi settings, is seen here.
        if (NetworkState.isNetworkAvailable(this)) {
            finish();
        }
    }
}
