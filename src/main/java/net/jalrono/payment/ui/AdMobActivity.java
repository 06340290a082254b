/*
 * Shows a full-screen interstitial over a waiting layout and closes itself once the ad is over.
 * onCreate creates AdHandler and the ad, attaches the listener, then starts loading. onAdLoaded
 * shows the ad and sets adLoaded. Closing the ad or failing to load it tells the connection
 * manager and posts a message that AdHandler turns into finish().
 */
package net.jalrono.payment.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import net.jalrono.App;
import net.jalrono.R;
import net.jalrono.base.utils.WeakEventHandler;

public class AdMobActivity extends Activity {

    /**
     * Back presses are ignored until this is true, so the waiting screen cannot be left while the
     * ad is still loading.
     */
    private boolean adLoaded;
    private AdHandler handler;

    public static void start(Context context) {
        Intent intent = new Intent(context, AdMobActivity.class);
        // NEW_TASK lets callers start this screen from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        if (adLoaded) {
            try {
                super.onBackPressed();
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait);

        handler = new AdHandler(this);
        final InterstitialAd interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Closed and failed both report onAdShown, so the connection flow continues
                // either way. The finish goes through the handler.
                App.getConnectionManager().onAdShown();
                handler.sendEmptyMessage(0);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                App.getConnectionManager().onAdShown();
                handler.sendEmptyMessage(0);
            }

            @Override
            public void onAdLoaded() {
                interstitial.show();
                adLoaded = true;
            }
        });

        AdRequest request = new AdRequest.Builder().build();
        // If loadAd throws, the activity finishes without calling onAdShown.
        try {
            interstitial.loadAd(request);
        } catch (Exception ignore) {
            finish();
        }
    }

    /**
     * Ignores what and data, so every message finishes the activity it is handed.
     */
    private static class AdHandler extends WeakEventHandler<AdMobActivity> {

        private AdHandler(AdMobActivity activity) {
            super(activity);
        }

        @Override
        public void handleEvent(AdMobActivity activity, int what, Bundle data) {
            activity.finish();
        }
    }
}
