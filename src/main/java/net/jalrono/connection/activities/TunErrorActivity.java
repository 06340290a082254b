/*
 * Shows an error message passed in the "exception_message" extra, with a button that opens the
 * market page for a TUN installer. startActivity() writes that extra, and onCreate() reads it
 * under the same key.
 */
package net.jalrono.connection.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.jalrono.R;
import net.jalrono.base.activities.BaseToolbarActivity;
import net.jalrono.base.utils.Urls;

public class TunErrorActivity extends BaseToolbarActivity {
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Urls.openTunInstallerInTheMarket(TunErrorActivity.this);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tun_error);

        TextView messageTextView = findViewById(R.id.textExceptionMessage);
        // A missing extra yields null, which the TextView shows as empty text.
        messageTextView.setText(getIntent().getStringExtra("exception_message"));

        findViewById(R.id.buttonInstallTun).setOnClickListener(onClickListener);
    }

    public static void startActivity(Context context, String exceptionMessage) {
        Intent intent = new Intent(context, TunErrorActivity.class);
        // setFlags replaces any earlier flags before NEW_TASK is added. NO_HISTORY keeps the
        // screen out of the back stack once the user leaves it. NEW_TASK lets a non-activity
        // context start it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("exception_message", exceptionMessage);
        context.startActivity(intent);
    }
}
