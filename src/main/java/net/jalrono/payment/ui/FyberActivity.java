/*
 * onCreate shows the waiting layout and passes the app id string, the account's user id and the
 * token string through the com.fyber builder calls. It then hands adsListener to the request
 * started with this activity. The listener's intent callback launches the returned intent, its
 * error callback turns e.a() into the toast text, and any exception during setup goes to
 * finishWithError with the exception message.
 */
package net.jalrono.payment.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.fyber.h.c;
import com.fyber.h.d;

import net.jalrono.App;
import net.jalrono.R;

/**
 * Requests an ad for the current user and launches the returned intent with request code 1, and
 * finishes once the ad returns. Errors show a toast and finish.
 */
public class FyberActivity extends Activity {

    private final c adsListener = new c() {
        @Override
        public void a(Intent i) {
            startActivityForResult(i, 1);
        }

        @Override
        public void a(d e) {
            finishWithError("Ads request error: " + e.a());
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Finishes on any result; neither request code 1 nor the result code is checked.
        super.onActivityResult(requestCode, resultCode, data);
        // The ad has been closed.
        finish();
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, FyberActivity.class));
    }

    private void finishWithError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait);
        try {
            com.fyber.a_2.a("YOUR_FYBER_APP_ID", this)
                    .a(App.getAccountManager().getUserId())
                    .b("YOUR_FYBER_SECURITY_TOKEN")
                    .b();
            com.fyber.h.b_2.a(adsListener).a(this);
        } catch (Exception e) {
            finishWithError("Fyber failed with exception: " + e.getMessage());
        }
    }
}
