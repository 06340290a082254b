/*
 * Fallback screen whose single retry action calls the auth manager's argument-less register and
 * then restarts the flow through StarterActivity.
 */
package net.jalrono.auth.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import net.jalrono.App;
import net.jalrono.R;
import net.jalrono.base.activities.StarterActivity;

public class RegisterUnavailableActivity extends AppCompatActivity {

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.retryButton:
                    // The register call is made first, without waiting for a result, and finishing
                    // before starting StarterActivity keeps this screen off the back stack.
                    App.getAuthManager().register();
                    finish();
                    StarterActivity.startActivity(RegisterUnavailableActivity.this);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register_unavailable);

        findViewById(R.id.retryButton).setOnClickListener(onClickListener);
    }

    public static void startActivity(Context context) {
        final Intent intent = new Intent(context, RegisterUnavailableActivity.class);

        // Same flags as the banned screen: the current task is cleared so this is the only screen,
        // and NO_HISTORY removes it once the user moves away.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        context.startActivity(intent);
    }
}
