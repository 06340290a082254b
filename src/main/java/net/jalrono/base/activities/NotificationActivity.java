package net.jalrono.base.activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Target of the notification and of the VPN's configure intent: it brings the app's task to the
 * front and finishes, and starts the app when no screen of it is open.
 */
public class NotificationActivity extends Activity {

    public static PendingIntent getActivityStartIntent(Context context) {
        Intent intent = new Intent(context, NotificationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isTaskRoot()) {
            StarterActivity.startActivity(this);
        }
        finish();
    }
}
