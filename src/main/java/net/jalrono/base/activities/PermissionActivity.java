/*
 * Asks the user for the phone-state permission and, once it is granted, replaces itself with
 * StarterActivity. The request is made on creation and again from the OK button, both with request
 * code 1, and only the result handler moves on. After a denial with no rationale due, the result
 * handler rewires the OK button. The button then finishes this screen and opens the app's page in
 * system settings.
 */
package net.jalrono.base.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import net.jalrono.R;

public class PermissionActivity extends AppCompatActivity {
    /**
     * Holds the single permission requested; the result handler checks only grantResults[0], which
     * lines up with this entry.
     */
    private static final String[] requiredPermissions = new String[]{
            Manifest.permission.READ_PHONE_STATE,
    };

    private View okButton;

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, PermissionActivity.class);
        // NEW_TASK lets callers without an activity context start this screen; on API 11 and up,
        // CLEAR_TASK also drops the existing task so this becomes its only activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        context.startActivity(intent);
    }

    private static void openAppSettings(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The package: URI selects this app's details page in system settings.
        intent.setData(Uri.parse("package:" + activity.getPackageName()));

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack and
        // the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        activity.startActivity(intent);
    }

    private void requestPhoneStatePermission() {
        // The request is skipped when a rationale should be shown; the user then requests through
        // the OK button instead.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
            ActivityCompat.requestPermissions(this, requiredPermissions, 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);

        okButton = findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(PermissionActivity.this, requiredPermissions, 1);
            }
        });

        requestPhoneStatePermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, as from a cancelled request, falls into the denial
                // branch.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    finish();
                    StarterActivity.startActivity(this);
                    // Passing 0 and 0 suppresses the transition animation between the two screens.
                    overridePendingTransition(0, 0);
                } else {
                    // With a denial and no rationale due, the OK button stops requesting and
                    // instead closes this screen and opens the settings page.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                finish();
                                openAppSettings(PermissionActivity.this);
                                overridePendingTransition(0, 0);
                            }
                        });
                    } else {
                        requestPhoneStatePermission();
                    }
                }
                break;
        }
    }
}
