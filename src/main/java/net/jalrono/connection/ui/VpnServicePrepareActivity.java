/*
 * Gets the user's VPN consent through VpnService.prepare. If the system returns a consent intent,
 * it is launched with request code 0. Its result is turned into a call on App's connection
 * manager, and the screen then finishes. If prepare returns null, nothing needs asking and the
 * screen finishes straight away. If no activity can show the consent screen, failure is reported
 * right away and an error dialog is shown.
 */
package net.jalrono.connection.ui;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import net.jalrono.App;
import net.jalrono.R;
import net.jalrono.base.activities.BaseToolbarActivity;

/**
 * Asks the system for VPN consent, reports the outcome to the ConnectionManager, and closes itself.
 */
public class VpnServicePrepareActivity extends BaseToolbarActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, VpnServicePrepareActivity.class);
        // NEW_TASK lets this be started from a context that is not an activity, such as a service.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 0, the consent request, reports to the connection manager. Every
        // result still ends in finish().
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                App.getConnectionManager().onVpnServicePrepared();
            } else {
                App.getConnectionManager().onVpnServicePrepareFailed();
            }
        }

        finish();
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null intent means consent is already in place. The screen then closes without calling
        // onVpnServicePrepared or onVpnServicePrepareFailed.
        Intent intent = VpnService.prepare(this.getApplicationContext());

        if (intent != null) {
            try {
                // The user's answer to the system consent screen comes back through
                // onActivityResult with request code 0.
                startActivityForResult(intent, 0);
            } catch (ActivityNotFoundException ex) {
                // The failure is reported before the dialog appears. In this branch the screen is
                // not finished and stays open behind the dialog.
                App.getConnectionManager().onVpnServicePrepareFailed();
                // The dialog is skipped if the activity is already closing, so it is never
                // attached to a finishing window.
                if (!isFinishing()) {
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.error))
                            .setMessage(getString(R.string.not_support))
                            .setPositiveButton(android.R.string.ok, null)
                            .create().show();
                }
            }
        } else {
            finish();
        }
    }

}
