/*
 * Tracks whether the device has an active network and whether it is Wi-Fi, as a code of 0, 1 or 2.
 * As a broadcast receiver it reads the code last stored in AppSettings, stores the new one, and
 * posts a NetworkChange on the event bus only when the two differ. isOnline gives other classes
 * the same check on demand, without touching the stored code.
 */
package net.jalrono.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.jalrono.settings.AppSettings;

public class NetworkState extends BroadcastReceiver {

    private static final String TAG = NetworkState.class.getSimpleName();

    /**
     * Event payload posted by onReceive. connected is derived from currentState alone, so a change
     * from 2 to 1 (Wi-Fi to mobile) still reports connected as true.
     */
    public static class NetworkChange {
        public final int previousState;
        public final int currentState;
        public final boolean connected;

        public NetworkChange(int previousState, int currentState) {
            this.previousState = previousState;
            this.currentState = currentState;
            // 1 = connected over a non-wifi network, 2 = connected over wifi
            connected = (currentState == 1) || (currentState == 2);
        }
    }

    /**
     * True for codes 1 and 2, so any connected active network counts, whatever its type.
     */
    public static boolean isOnline(Context context) {
        int state = getNetworkType(context);
        return (state == 1) || (state == 2);
    }

    // 0 = not connected, 1 = connected over a non-wifi network, 2 = connected over wifi
    private static int getNetworkType(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
        // A null active network, or one not yet fully connected, gives code 0.
        boolean connected = (networkInfo != null) && (networkInfo.getState() ==  NetworkInfo.State.CONNECTED);
        boolean wifi = connected && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
        return !connected ? 0 : (wifi ? 2 : 1);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The default of 0 means the first broadcast after install, if the device is online, posts
        // a change from 0 to 1 or 2.
        int previous =  AppSettings.getInt("net.jalrono.previous_network_state", 0);
        int state = getNetworkType(context);
        // The new code is stored before the comparison's result is used, so the next broadcast
        // compares against this one.
        AppSettings.putInt("net.jalrono.previous_network_state", state);
        // Repeated broadcasts that leave the code unchanged post nothing.
        if (previous != state)
            EventBusHelper.post(new NetworkChange(previous, state));
    }
}
