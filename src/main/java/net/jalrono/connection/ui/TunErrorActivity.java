/*
 * Shows an error message that arrives in the launch intent, plus a button that opens the TUN
 * installer in the market through Urls. start() stores the message under "exception_message", and
 * onCreate reads it back into the text view.
 */
package net.jalrono.connection.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.jalrono.R;
import net.jalrono.base.activities.BaseToolbarActivity;
import net.jalrono.base.utils.Urls;

public class TunErrorActivity extends BaseToolbarActivity {

    public static void start(Context context, String exceptionMessage) {
        Intent intent = new Intent(context, TunErrorActivity.class);
        // NO_HISTORY drops the screen from the back stack once the user leaves it. NEW_TASK lets
        // start() work from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("exception_message", exceptionMessage);
        context.startActivity(intent);
    }

    private final View.OnClickListener installButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Urls.openTunInstallerInTheMarket(TunErrorActivity.this);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tun_error);

        TextView textExceptionMessage = findViewById(R.id.textExceptionMessage);
        // If the extra is missing, getStringExtra gives null and the text view is left empty.
        textExceptionMessage.setText(getIntent().getStringExtra("exception_message"));

        View installButton = findViewById(R.id.buttonInstallTun);
        installButton.setOnClickListener(installButtonListener);
    }

}
