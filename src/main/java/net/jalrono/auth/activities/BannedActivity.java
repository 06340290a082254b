/*
 * Dead-end screen whose only action sends a support email that includes the current username from
 * the auth manager.
 */
package net.jalrono.auth.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import net.jalrono.App;
import net.jalrono.R;
import net.jalrono.base.utils.Urls;

public class BannedActivity extends AppCompatActivity {
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.supportButton:
                    Urls.sendEmailToSupportBanned(BannedActivity.this, App.getAuthManager().getUsername());
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_banned);

        findViewById(R.id.supportButton).setOnClickListener(onClickListener);
    }

    public static void startActivity(Context context) {
        final Intent intent = new Intent(context, BannedActivity.class);

        // NEW_TASK with CLEAR_TASK wipes the existing task so this is the only screen, and
        // NEW_TASK also lets a non-activity context start it. NO_HISTORY drops the screen from the
        // stack once the user leaves it, for example for the mail app.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        context.startActivity(intent);
    }
}
