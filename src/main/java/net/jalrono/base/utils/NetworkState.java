/*
 * Classifies connectivity as 0 for disconnected, 1 for connected or 2 for connected over Wi-Fi. As
 * a broadcast receiver it compares the current state with the last one stored through Preferences,
 * saves the new one and posts a NetworkStateChangedEvent on EventBus only when the value differs.
 */
package net.jalrono.base.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.jalrono.settings.Preferences;

/**
 * <uses-permission android:name="android.permission.ACCESS_NETWORK_STATE"/>
 */
public class NetworkState extends BroadcastReceiver {

    private static final String TAG = "NetworkState";

    public static boolean isNetworkAvailable(Context context) {
        // Any connection counts, Wi-Fi or not.
        int state = getState(context);
        return (state == 1 || state == 2);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The default of 0 means the first broadcast while connected reports a change from
        // disconnected.
        int previousState = Preferences.getInt("net.jalrono.previous_network_state", 0);
        int currentState = getState(context);
        // Stored before posting, so a subscriber that reads the preference already sees the new
        // state.
        Preferences.putInt("net.jalrono.previous_network_state", currentState);
        if (previousState != currentState) {
            EventBus.post(new NetworkStateChangedEvent(previousState, currentState));
        }
    }

    // 0 - disconnected, 1 - connected, 2 - connected via Wi-Fi
    private static int getState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm != null ? cm.getActiveNetworkInfo() : null);
        // A network that is present but not yet CONNECTED counts as disconnected.
        boolean connected = !(info == null || info.getState() != NetworkInfo.State.CONNECTED);
        boolean isWifi = (info != null && info.getType() == ConnectivityManager.TYPE_WIFI);
        return (connected ? (isWifi ? 2 : 1) : 0);
    }

    public static class NetworkStateChangedEvent {

        public final int previousState;
        public final int state;

        public final boolean isAvailable;

        NetworkStateChangedEvent(int previousState, int state) {
            this.previousState = previousState;
            this.state = state;
            // Uses the same rule as isNetworkAvailable, so subscribers need not test the codes
            // themselves.
            this.isAvailable = (state == 1 || state == 2);
        }

    }

}
