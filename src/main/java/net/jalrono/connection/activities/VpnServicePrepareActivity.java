/*
 * Asks the user for VpnService consent and reports the outcome to App's connection manager.
 * VpnService.prepare() returns an intent only when consent is still needed. That intent is
 * launched with request code 0, and onActivityResult() reports success or failure and closes the
 * screen. When the system cannot handle the intent, failure is reported at once and an error
 * dialog is shown instead.
 */
package net.jalrono.connection.activities;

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

public class VpnServicePrepareActivity extends BaseToolbarActivity {
    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prepare VpnService
        Intent intent = VpnService.prepare(this.getApplicationContext());
        if (intent != null) {
            try {
                // Request code 0 is the value onActivityResult checks.
                startActivityForResult(intent, 0);
            }

            // VpnService not supported
            catch (ActivityNotFoundException e) {
                // The failure is reported before the dialog, so the manager is told even when no
                // dialog appears.
                App.getConnectionManager().onVpnServicePrepareFailed();
                // A dialog is only shown while the activity is not finishing, since showing one on
                // a closing window can fail.
                if (isFinishing()) {
                    return;
                }
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.error))
                        .setMessage(getString(R.string.not_support))
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();
            }
        } else {
            // No consent is pending, so there is nothing to show and the screen closes.
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with any other request code reports nothing, but the activity still finishes
        // below.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                App.getConnectionManager().onVpnServicePrepared();
            } else {
                App.getConnectionManager().onVpnServicePrepareFailed();
            }
        }
        finish();
    }

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, VpnServicePrepareActivity.class);
        // NEW_TASK allows a caller without an activity context to start it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
